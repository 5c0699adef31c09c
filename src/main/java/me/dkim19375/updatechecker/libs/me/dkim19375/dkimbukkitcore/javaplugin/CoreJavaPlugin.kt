/*
 * A JavaPlugin base that adds helpers for JSON data files and command executors, meant to be
 * called during the plugin's lifecycle.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.javaplugin

import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.file.JsonFile
import org.bukkit.command.CommandExecutor
import org.bukkit.plugin.java.JavaPlugin

abstract class CoreJavaPlugin : JavaPlugin() {
    /**
     * Whether the plugin keeps a config.yml beside its JSON files.
     */
    open val defaultConfig: Boolean = true

    /**
     * Reads the file, or writes it with its defaults when it is absent.
     */
    fun registerConfig(file: JsonFile<*>) = file.reload()

    fun registerCommand(name: String, executor: CommandExecutor) {
        // getCommand returns null for a command not declared in plugin.yml, and the executor is
        // then not set.
        getCommand(name)?.setExecutor(executor)
    }
}
