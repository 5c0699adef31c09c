/*
 * Adapts the shared update-check manager to a Bukkit server, answering its hooks from the server's
 * plugin manager, scheduler thread state and version string. Loaded plugins become
 * CurrentPluginData built from their descriptions plus their jar file, which is read by reflection
 * through a lazily opened field. Unloaded jars are described through this plugin's loader.
 */
package me.dkim19375.updatechecker.plugin.manager

import java.io.File
import java.util.logging.Level

import me.dkim19375.updatechecker.common.data.plugin.CurrentPluginData
import me.dkim19375.updatechecker.common.manager.UpdateCheckManager
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function.logInfo
import me.dkim19375.updatechecker.plugin.UpdateChecker

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin

class SpigotUpdateCheckManager(private val plugin: UpdateChecker) : UpdateCheckManager() {
    /**
     * Made accessible once, on the first plugin lookup, and then reused by every getPluginFile
     * call.
     */
    private val pluginFileField by lazy { plugin.getFileField().apply { isAccessible = true } }
    // Minor Minecraft version, e.g. 20 for "1.20.4-R0.1-SNAPSHOT"
    private val versionNumCache by lazy {
        // Trace: removing "1." leaves "20.4-R0.1-SNAPSHOT", cutting at '-' gives "20.4", and
        // cutting at '.' gives "20"; a non-numeric result makes toInt throw on first access.
        Bukkit.getBukkitVersion().removePrefix("1.").substringBefore('-').substringBefore('.').toInt()
    }

    override fun getPluginsFolder(): File {
        return File(Bukkit.getWorldContainer(), "plugins")
    }

    override fun getPlugin(name: String): CurrentPluginData? {
        // Unknown names give null rather than an exception.
        val serverPlugin = Bukkit.getPluginManager().getPlugin(name) ?: return null
        return CurrentPluginData(
            realName = serverPlugin.name,
            version = serverPlugin.description.version,
            authors = serverPlugin.description.authors,
            file = getPluginFile(serverPlugin)
        )
    }

    override fun getAllPlugins(): Set<CurrentPluginData> {
        return Bukkit.getPluginManager().plugins
            .map {
                CurrentPluginData(
                    realName = it.name,
                    version = it.description.version,
                    authors = it.description.authors,
                    file = getPluginFile(it)
                )
            }
            .toSet()
    }

    override fun logInfo(message: String, level: Level) = message.logInfo(level)

    /**
     * IO may run directly only when the caller is already off the main server thread.
     */
    override fun shouldRunIO(): Boolean = !Bukkit.isPrimaryThread()

    /**
     * The file stays in place until the JVM exits.
     */
    override fun deleteFile(file: File) = file.deleteOnExit()

    override fun getVersionNum(): Int = versionNumCache

    override fun getPluginData(file: File): CurrentPluginData? {
        // Without a loader, or when the jar has no readable description, the base class decides.
        val pluginDescription = plugin.pluginLoader?.getPluginDescription(file) ?: return super.getPluginData(file)
        return CurrentPluginData(
            realName = pluginDescription.name,
            version = pluginDescription.version,
            authors = pluginDescription.authors,
            file = file
        )
    }

    override fun getUpdateCheckerFile(): File? = runCatching {
        // Any absent link in the code-source chain, or a failing URI conversion, yields null.
        File(plugin::class.java.protectionDomain?.codeSource?.location?.toURI() ?: return@runCatching null)
            .takeIf { it.exists() }
    }.getOrNull()

    /**
     * The plugin must be a JavaPlugin for the cast to succeed.
     */
    private fun getPluginFile(plugin: Plugin): File = pluginFileField.get(plugin as JavaPlugin) as File
}
