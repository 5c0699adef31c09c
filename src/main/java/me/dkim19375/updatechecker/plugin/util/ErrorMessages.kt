/*
 * Chat messages sent to command senders, colored red.
 */
package me.dkim19375.updatechecker.plugin.util

import org.bukkit.ChatColor

enum class ErrorMessages(val message: String) {
    NO_PERMISSION("${ChatColor.RED}You do not have permission to run this command!"),
}
