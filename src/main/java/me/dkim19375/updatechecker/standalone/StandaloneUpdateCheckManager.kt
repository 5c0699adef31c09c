/*
 * Implements the update-check manager for running outside a server, pointed at a plugins folder
 * that may be null. When the object is built, it reads each jar in that folder through
 * getPluginData and keys the results by lowercased real name, so getPlugin and getAllPlugins read
 * that fixed map. The server's minor version is worked out only on the first getVersionNum call,
 * by reading metadata from a paper- or server-named jar beside the plugins folder.
 */
package me.dkim19375.updatechecker.standalone

import java.io.File
import java.util.Properties
import java.util.logging.Level
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import me.dkim19375.updatechecker.common.data.plugin.CurrentPluginData
import me.dkim19375.updatechecker.common.manager.UpdateCheckManager
import org.apache.commons.io.FileUtils
import me.dkim19375.updatechecker.standalone.data.PatchJSONFile
import me.dkim19375.updatechecker.standalone.data.VersionJSONFile

class StandaloneUpdateCheckManager(
    private val pluginsFolder: File?,
) : UpdateCheckManager() {
    // Minor part of the server's Minecraft version (the x in 1.x), read from the server jar
    private val version by lazy {
        // A null folder throws here; since a failed lazy initializer is not cached, each later
        // access retries the whole search.
        checkNotNull(pluginsFolder) { "Plugins folder not found!" }

        println("Getting server version...")
        // Looks in the parent of the absolute plugins path; the name prefixes match
        // case-insensitively but the extension check does not, and the first match depends on
        // listFiles order.
        val serverJar = pluginsFolder
            .absoluteFile
            .parentFile
            ?.listFiles()
            .orEmpty()
            .firstOrNull { file ->
                file.extension == "jar" && (file.name.startsWith("paper", true) || file.name.startsWith("server", true))
            }

        checkNotNull(serverJar) { "Server jar not found!" }
        println("Server jar found: ${serverJar.name}")
        val versionNum: Int? = ZipInputStream(serverJar.inputStream()).use { stream ->
            var entry: ZipEntry? = stream.nextEntry
            // Entries are scanned in archive order and the first of the three known names wins.
            // Example: "1.20.4" splits into "1", "20", "4", so index 1 yields 20.
            while (entry != null) {
                if (entry.name == "version.json") {
                    return@use gson
                        .fromJson(
                            stream.readBytes().decodeToString(),
                            VersionJSONFile::class.java,
                        )
                        .releaseTarget
                        .split('.')[1]
                        .toInt()
                }
                if (entry.name == "patch.json") {
                    return@use gson
                        .fromJson(
                            stream.readBytes().decodeToString(),
                            PatchJSONFile::class.java,
                        )
                        .version
                        .split('.')[1]
                        .toInt()
                }
                if (entry.name == "patch.properties") {
                    val properties = Properties()
                    // Properties.load reads only to the end of the current zip entry.
                    properties.load(stream)
                    return@use properties.getProperty("version").split('.')[1].toInt()
                }
                entry = stream.nextEntry
            }
            null
        }
        checkNotNull(versionNum) { "Version file not found!" }
        println("Got version: 1.$versionNum")
        versionNum
    }

    /**
     * Runs eagerly in the constructor.
     */
    val installedPlugins: Map<String, CurrentPluginData> = run {
        if (pluginsFolder == null) {
            return@run emptyMap()
        }
        val plugins = mutableMapOf<String, CurrentPluginData>()
        println("Checking installed plugins...")
        pluginsFolder.listFiles().orEmpty().forEach {
            if (!it.extension.equals("jar", true)) {
                return@forEach
            }
            println("Getting plugin in ${pluginsFolder.absolutePath}: ${it.absolutePath}")
            val pluginData = getPluginData(it) ?: return@forEach
            // Jars whose data comes back null are skipped, and a later jar with the same
            // lowercased name overwrites the earlier entry.
            plugins[pluginData.realName.lowercase()] = pluginData
            println("Found plugin: ${pluginData.realName} - ${pluginData.version} (#${plugins.size})")
        }
        println("Finished checking installed plugins")
        plugins
    }

    override fun getPluginsFolder() = pluginsFolder ?: error("Plugins folder is null")

    override fun getPlugin(name: String) = installedPlugins[name.lowercase()]

    override fun getAllPlugins() = installedPlugins.values.toSet()

    override fun logInfo(message: String, level: Level) {
        if (level == Level.SEVERE || level == Level.WARNING) {
            System.err.println(message)
        } else {
            println(message)
        }
    }

    override fun shouldRunIO() = true

    override fun deleteFile(file: File) {
        // If the immediate delete throws, the file is instead scheduled for removal when the JVM
        // exits.
        runCatching { FileUtils.forceDelete(file) }.onFailure {
            file.deleteOnExit()
        }
    }

    override fun getVersionNum() = version

    /**
     * Resolves the jar or directory this class was loaded from, giving null if it does not exist
     * or the conversion throws.
     */
    override fun getUpdateCheckerFile() = runCatching {
        File(javaClass.protectionDomain.codeSource.location.toURI()).takeIf(File::exists)
    }.getOrNull()
}
