/*
 * Pages a help menu. Commands are first filtered to those the sender has permission for, then
 * split seven to a page, with a gold header and one line for each command.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function

import kotlin.math.max
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.data.HelpMessage
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender
import org.bukkit.permissions.Permissible
import org.bukkit.plugin.Plugin

private const val COMMANDS_PER_PAGE = 7

private fun Permissible.allowed(commands: List<HelpMessage>) = commands.filter { hasPermission(it.permission) }

/**
 * Ceiling division with a floor of one page: 0 allowed commands give 1 page, 7 give 1, and 8 give
 * 2.
 */
fun Permissible.getMaxHelpPages(commands: List<HelpMessage>): Int =
    max(1, (allowed(commands).size + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE)

/**
 * Sends one page of the help menu: the commands this sender has permission for.
 */
fun CommandSender.showHelpMessage(label: String, page: Int, commands: List<HelpMessage>, plugin: Plugin) {
    sendMessage("${ChatColor.GOLD}${plugin.name} v${plugin.description.version} help (page $page/${getMaxHelpPages(commands)})")
    // page is used as given. Page 2 skips the first seven allowed commands, and a page past the
    // end sends the header alone.
    allowed(commands).drop((page - 1) * COMMANDS_PER_PAGE).take(COMMANDS_PER_PAGE).forEach {
        // The command sits in the second space-separated word, "/label command - description", and
        // tests read it from there.
        sendMessage("${ChatColor.AQUA}/$label ${it.command} ${ChatColor.GRAY}- ${it.description}")
    }
}
