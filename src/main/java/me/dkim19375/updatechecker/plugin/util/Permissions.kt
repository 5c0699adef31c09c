/*
 * The permission nodes the plugin's commands check, such as updatechecker.check.
 */
package me.dkim19375.updatechecker.plugin.util

/**
 * Shared root string for this plugin's permission nodes.
 */
private const val BASE = "updatechecker"

enum class Permissions(val perm: String) {
    COMMAND("$BASE.command"),
    CHECK("$BASE.check"),
    UPDATE("$BASE.update"),
}
