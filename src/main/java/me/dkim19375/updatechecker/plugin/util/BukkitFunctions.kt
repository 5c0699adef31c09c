/*
 * Connects this plugin's enums and its three-entry help list to Bukkit. It sends ErrorMessages,
 * checks Permissions and pages the help menu through the shared help functions. getServerPlugin
 * looks up the loaded server plugin that matches an entry of the plugins list by name, main class
 * and authors.
 */
package me.dkim19375.updatechecker.plugin.util

import me.dkim19375.updatechecker.common.data.plugin.PluginDataJson
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.data.HelpMessage
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function.getMaxHelpPages
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function.showHelpMessage
import me.dkim19375.updatechecker.plugin.UpdateChecker

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.permissions.Permissible
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin

/**
 * Resolved on first use, not when this file's class is loaded.
 */
private val plugin by lazy { JavaPlugin.getPlugin(UpdateChecker::class.java) }
/**
 * Each entry's permission decides whether a sender sees it. Three entries always fit on one
 * seven-line page, so the menu is always page 1 of 1.
 */
private val commands = listOf(
    HelpMessage("help", "Show this help menu", Permissions.COMMAND.perm),
    HelpMessage("check", "Check for updates", Permissions.CHECK.perm),
    HelpMessage("update <recheck>", "Update the plugins", Permissions.UPDATE.perm)
)

fun CommandSender.sendMessage(error: ErrorMessages) = sendMessage(error.message)

fun Permissible.hasPermission(perm: Permissions): Boolean = hasPermission(perm.perm)

/**
 * Takes the header's name and version from the lazily fetched plugin, so it must run after
 * UpdateChecker is loaded.
 */
fun CommandSender.sendHelpMessage(label: String, page: Int = 1) =
    showHelpMessage(label = label, page = page, commands = commands, plugin = plugin)

fun Permissible.getMaxHelpPages(): Int = getMaxHelpPages(commands)

/**
 * Name and main class must match exactly. An empty author list matches any authors; otherwise the
 * lists must be equal, order included. Returns the first match, or null.
 */
fun PluginDataJson.getServerPlugin(name: String): Plugin? = Bukkit.getPluginManager().plugins.find {
    // Example: an entry with authors [] and mainClass example.Alpha matches a plugin named Alpha
    // whose main is example.Alpha, whatever its authors.
    it.name == name && (authors.isEmpty() || it.description.authors == authors) && it.description.main == mainClass
}
