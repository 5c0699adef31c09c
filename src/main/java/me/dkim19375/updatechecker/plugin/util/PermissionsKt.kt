package me.dkim19375.updatechecker.plugin.util

/**
 * Shared root string for this plugin's permission nodes.
 */
private const val BASE = "updatechecker"
