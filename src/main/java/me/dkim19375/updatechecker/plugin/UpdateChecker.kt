/*
 * Runs a Bukkit plugin that checks for updates one second after enabling and then daily, logging a
 * warning from the callback of its self-update lookup, and registers the updatechecker command.
 * The update manager and the JSON data file are created lazily and shared with the command handler
 * through this instance.
 */
package me.dkim19375.updatechecker.plugin

import java.io.File
import java.lang.reflect.Field
import java.util.logging.Level

import me.dkim19375.updatechecker.common.data.MainDataFile
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function.logInfo
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.javaplugin.CoreJavaPlugin
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.file.JsonFile
import me.dkim19375.updatechecker.plugin.command.UpdateCheckerCmd
import me.dkim19375.updatechecker.plugin.manager.SpigotUpdateCheckManager

import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin

class UpdateChecker : CoreJavaPlugin() {
    val manager by lazy { SpigotUpdateCheckManager(this) }
    /**
     * The file is data.json inside the plugin's data folder and holds a MainDataFile.
     */
    val dataFile: JsonFile<MainDataFile> by lazy { JsonFile(MainDataFile::class, File(dataFolder, "data.json")) }

    init {
        // Reading dataFile here forces its lazy creation while the plugin is being constructed.
        registerConfig(dataFile)
    }

    override fun onEnable() {
        // Runs one second after enabling, then once a day (in ticks)
        Bukkit.getScheduler().runTaskTimer(this, Runnable {
            manager.getLatestCheckerUpdate(false) {
                logInfo("Run /updatechecker update self to update the plugin!", Level.WARNING)
            }
            manager.checkForUpdates()
        }, 20, 86_400L * 20)
        registerCommand("updatechecker", UpdateCheckerCmd(this))
    }

    /**
     * getDeclaredField returns JavaPlugin's private "file" field without making it accessible.
     */
    fun getFileField(): Field = JavaPlugin::class.java.getDeclaredField("file")

    override val defaultConfig: Boolean = false
}
