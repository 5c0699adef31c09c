/*
 * Handles the updatechecker command by checking the base permission, showing help when no
 * arguments are given, and dispatching on the first argument to update, check or help. The update
 * branch turns the remaining arguments into a set of plugin names, may first replace this plugin's
 * own jar, and then asks the manager to update the other plugins. Manager results arrive in
 * callbacks, so messages are sent from inside them rather than before the method returns.
 */
package me.dkim19375.updatechecker.plugin.command

import java.io.ByteArrayInputStream
import java.io.File

import me.dkim19375.updatechecker.common.manager.UpdateCheckManager
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function.logInfo
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.createFileAndDirs
import me.dkim19375.updatechecker.plugin.UpdateChecker
import me.dkim19375.updatechecker.plugin.util.ErrorMessages
import me.dkim19375.updatechecker.plugin.util.Permissions
import me.dkim19375.updatechecker.plugin.util.getMaxHelpPages
import me.dkim19375.updatechecker.plugin.util.hasPermission
import me.dkim19375.updatechecker.plugin.util.sendHelpMessage
import me.dkim19375.updatechecker.plugin.util.sendMessage

import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.plugin.Plugin

class UpdateCheckerCmd(private val plugin: UpdateChecker) : CommandExecutor {
    override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<out String>): Boolean {
        if (!sender.hasPermission(Permissions.COMMAND)) {
            sender.sendMessage(ErrorMessages.NO_PERMISSION)
            return true
        }
        if (args.isEmpty()) {
            sender.sendHelpMessage(label)
            return true
        }
        when (args[0]) {
            "update" -> {
                // These are the names of every loaded plugin, used to resolve the names the sender
                // types.
                val allPlugins = Bukkit.getPluginManager().plugins.map(Plugin::getName).toSet()
                // Null when no names follow "update" and its true/false flag, which means update
                // everything, including this plugin.
                val pluginsInput = args.drop(if (args.getOrNull(1)?.toBooleanStrictOrNull() != null) 2 else 1).takeIf(Collection<*>::isNotEmpty)
                val pluginsToUpdate = pluginsInput?.map(String::trim)?.mapNotNull { raw ->
                    if (raw.equals("self", true)) {
                        return@mapNotNull "self"
                    }
                    // Matching is a case-insensitive prefix match that takes the first hit in set
                    // order, and a name with no match is dropped by mapNotNull.
                    allPlugins.firstOrNull { name -> name.startsWith(raw, true) }
                }?.toSet()
                // An empty set means names were given but none matched, whereas null means nothing
                // was given.
                if (pluginsToUpdate?.isEmpty() == true) {
                    sender.sendMessage("No plugins inputted!")
                    return true
                }
                sender.sendMessage("${ChatColor.GREEN}Automatically updating...")
                if (pluginsToUpdate == null || "self" in pluginsToUpdate) {
                    // The method returns right after this call, and the plugin update runs inside
                    // the callback so that it happens after any self-update.
                    plugin.manager.isUpToDate(true) { isUpToDate ->
                        if (isUpToDate) {
                            logInfo("UpdateChecker is up to date!")
                            updateFiles(args, pluginsToUpdate, sender)
                        } else {
                            plugin.manager.getLatestCheckerUpdate(true) { bytes ->
                                val version = UpdateCheckManager.getVersionFromJAR(ByteArrayInputStream(bytes))
                                // If no version is read from the jar, the name is just
                                // "UpdateChecker".
                                var name = "UpdateChecker${version?.let { "-$it" } ?: ""}"
                                val parent = plugin.dataFolder.parentFile
                                // Append " (n)" until the file name is free
                                var number = 1
                                while (File(parent, "$name.jar").exists()) {
                                    // For example, if "UpdateChecker-2.0.jar" exists, the name
                                    // becomes "UpdateChecker-2.0 (1)". If that also exists, " (1)"
                                    // is stripped and " (2)" is added.
                                    name = name.removeSuffix(" (${number - 1})") + " ($number)"
                                    number++
                                }
                                val path = File(parent, "$name.jar")
                                path.createFileAndDirs()
                                path.writeBytes(bytes)
                                // Remove the currently running jar when the server stops
                                File(plugin.javaClass.protectionDomain.codeSource.location.toURI()).deleteOnExit()
                                logInfo("Updated UpdateChecker to version $version ($name.jar)!")
                                // Passing 1 makes the reported count include the self-update.
                                updateFiles(args, pluginsToUpdate, sender, 1)
                            }
                        }
                    }
                    return true
                }
                updateFiles(args, pluginsToUpdate, sender)
            }
            "check" -> {
                if (!sender.hasPermission(Permissions.CHECK)) {
                    sender.sendMessage(ErrorMessages.NO_PERMISSION)
                    return true
                }
                sender.sendMessage("${ChatColor.GREEN}Checking for updates...")
                // The check is nested inside the isUpToDate callback so that one message can
                // report both results.
                plugin.manager.isUpToDate { isUpToDate ->
                    plugin.manager.checkForUpdates { updates ->
                        sender.sendMessage(
                            "${ChatColor.GOLD}Checked for updates! ${updates.size} available updates${
                                if (isUpToDate) {
                                    ""
                                } else {
                                    " and the update checker is outdated"
                                }
                            }!"
                        )
                    }
                }
            }
            "help" -> {
                // A missing or non-numeric page number falls back to page 1, and any other value
                // is clamped to the valid page range.
                sender.sendHelpMessage(label, args.getOrNull(1)?.toIntOrNull()?.coerceIn(1, sender.getMaxHelpPages()) ?: 1)
            }
        }
        // The method always returns true, so Bukkit never prints a usage message, even for an
        // unknown subcommand.
        return true
    }

    private fun updateFiles(args: Array<out String>, pluginsToUpdate: Set<String>?, sender: CommandSender, add: Int = 0) {
        // "self" is removed because the own jar is handled separately, and a null set is passed
        // through unchanged. For example, with num 2 and add 1 the message reads "Updated 3
        // plugins including UpdateChecker!".
        plugin.manager.updateFiles(args.getOrNull(1)?.toBooleanStrictOrNull() ?: false, pluginsToUpdate?.filter { it != "self" }?.toSet()) { num ->
            sender.sendMessage("${ChatColor.GOLD}Updated ${num + add} plugin${if (num + add == 1) "" else "s"}${if (add > 0) " including UpdateChecker" else ""}! A restart is required to apply the changes.")
        }
    }
}
