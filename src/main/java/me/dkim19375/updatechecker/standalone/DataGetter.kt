/*
 * Interactive console tool that picks a plugin JAR from a folder, reads its plugin.yml, works out
 * where the plugin's updates come from, and adds an entry for it to a JSON cache of Bukkit
 * plugins. After the folder is chosen, each loop pass handles one JAR. It skips the JAR if its
 * name is already cached, then takes a typed source or finds one by searching Spiget and comparing
 * downloaded bytes. It then fetches the latest version through StandaloneUpdateCheckManager,
 * builds a PluginDataJson and writes the whole cache back. The cache is reread on every pass, so
 * entries written earlier are seen by later passes.
 */
package me.dkim19375.updatechecker.standalone

import java.io.File
import java.net.URL
import java.time.Instant
import me.dkim19375.updatechecker.common.data.PluginYMLSettings
import me.dkim19375.updatechecker.common.data.plugin.PluginDataJson
import me.dkim19375.updatechecker.common.data.plugin.PluginsJson
import me.dkim19375.updatechecker.common.data.spiget.SpigetResourceJson
import me.dkim19375.updatechecker.common.manager.UpdateCheckManager
import me.dkim19375.updatechecker.common.util.InstantTypeAdapter
import me.dkim19375.updatechecker.common.util.readTextWithAgent
import com.google.gson.GsonBuilder

fun main() {
    // Complex map key serialization writes object-keyed maps as arrays, the Instant adapter
    // handles timestamps, and disabling HTML escaping keeps characters such as '<' and '=' literal
    // in the written cache.
    val gson = GsonBuilder()
        .enableComplexMapKeySerialization()
        .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()
    val defaultPath = "D:/Coding/IdeaProjects/.TestServers/1.19/plugins"
    println("Base Folder: (or leave blank to use \"$defaultPath\")")
    val baseFolderInput = readln().ifBlank {
        defaultPath
    }
    // The keyword "formats", in any case, prints the source syntax and restarts main recursively,
    // so each request adds a stack frame.
    if (baseFolderInput.equals("formats", true)) {
        println(
            "Formats:\n" +
                    "- Spigot: Spigot|ID\n" +
                    "- Bukkit: Bukkit|ID\n" +
                    "- Github: Github|USER|REPO|FileNameStarting\n" +
                    "- Jenkins: Jenkins|URL|FileNameStarting"
        )
        main()
        return
    }
    val folder = File(baseFolderInput)
    if (!folder.exists()) {
        println("Folder does not exist!")
        return
    }
    while (true) {
        println("File:")
        val fileNameInput = readln()
        // listFiles returns null when the path is not a readable directory, which is treated as no
        // JARs. Sorting makes prefix matching predictable: with Essentials.jar and
        // EssentialsChat.jar, the prefix "ess" picks Essentials.jar.
        val jars = (folder.listFiles() ?: emptyArray())
            .filter(File::isFile)
            .filter { it.extension == "jar" }
            .sortedBy { it.nameWithoutExtension }
        val file = jars.firstOrNull { it.name.startsWith(fileNameInput, ignoreCase = true) }
        if (file == null) {
            println("File not found!")
            continue
        }
        println("Found: ${file.name}")
        val manager = UpdateCheckManager.getManagerFromJAR(file.inputStream())
        if (manager == null) {
            println("No plugin.yml found!")
            continue
        }
        val dataUrl = URL("https://files.updates.example/plugins.json")
        val fetchOnline = false
        // A missing or unreadable cache file throws here and ends the program.
        val currentData = gson.fromJson(
            File("D:/Coding/IdeaProjects/UpdateChecker/cache.json").readText(),
            PluginsJson::class.java
        )
        val bukkit = currentData.plugins.bukkit
        val pluginName = manager.get(PluginYMLSettings.NAME)
        // Entries are keyed by the plugin.yml name, so a plugin already present is skipped.
        if (bukkit.containsKey(pluginName)) {
            println("Already in the list!")
            continue
        }
        println("Source:")
        val sourceInput = readln()
        var source: String? = null
        // Input without '|' triggers a Spiget search by plugin name; otherwise source stays null
        // and the typed text is used as is.
        if (!sourceInput.contains('|')) {
            // Results are ordered by fileSizeDiff against the local JAR, so the closest sizes come
            // first. Any request or parse failure gives an empty list.
            val list = try {
                gson.fromJson(
                    URL(
                        "https://api.spiget.org/v2/search/resources/${manager.get(PluginYMLSettings.NAME)}?field=name"
                    ).readTextWithAgent(),
                    Array<SpigetResourceJson>::class.java
                )
                    .sortedBy { it.fileSizeDiff(file) }
            } catch (e: Throwable) {
                e.printStackTrace()
                emptyList()
            }
            // Each candidate is downloaded in order until one matches the local JAR byte for byte.
            // A null download URL or a thrown error counts as no match.
            val foundResource = list.firstOrNull {
                try {
                    it.file.getDownloadURL(it)?.readBytes().contentEquals(file.readBytes())
                } catch (e: Throwable) {
                    e.printStackTrace()
                    false
                }
            }
            if (foundResource == null) {
                // The list is reversed so the closest sizes print last, next to the prompt.
                println("Resources: ${list.reversed().joinToString("\n") { resource -> resource.format(file) }}")
                println(
                    "\nAuthor: ${
                        PluginYMLSettings.getAuthors(
                            manager.get(PluginYMLSettings.AUTHORS),
                            manager.get(PluginYMLSettings.AUTHOR)
                        )
                            .joinToString()
                    }\n"
                )
                println("Source: (Bottom results are more likely)")
                source = readln()
            } else {
                println("Found resource: \n${foundResource.format(file)}")
                source = "Spigot|${foundResource.id}"
            }
        }
        // Example: "Github|user|repo|MyPlugin" splits into four parts, with user at index 1 and
        // repo at index 2. Too few parts makes the indexing below throw.
        val sourceSplit = source?.split('|') ?: sourceInput.split('|')
        val updateManager = StandaloneUpdateCheckManager(null)
        val latestVersion = updateManager.getVersion(source ?: sourceInput)
        val currentVersion = manager.get(PluginYMLSettings.VERSION)
        // With no latest version, this JAR is abandoned and the loop asks for another file.
        if (latestVersion == null) {
            println("Could not fetch latest version! (${source ?: sourceInput})")
            continue
        }
        // Spigot sources map to the resource page by ID, and Github sources offer the
        // latest-release page as a default. Every other type must be entered by hand.
        val downloadURL = when {
            sourceSplit[0].equals("spigot", ignoreCase = true) -> "https://www.spigotmc.org/resources/${sourceSplit[1]}"
            sourceSplit[0].equals(
                "github",
                ignoreCase = true
            ) -> println("Download URL: (or leave blank to use Github)").run {
                readln().ifBlank {
                    "https://github.com/${sourceSplit[1]}/${sourceSplit[2]}/releases/latest"
                }
            }

            else -> println("Download URL:").run {
                readln()
            }
        }
        val pluginData = PluginDataJson(
            authors = PluginYMLSettings.getAuthors(
                manager.get(PluginYMLSettings.AUTHORS),
                manager.get(PluginYMLSettings.AUTHOR)
            ),
            mainClass = manager.get(PluginYMLSettings.MAIN),
            source = source ?: sourceInput,
            downloadURL = downloadURL
        )
        // Map plus pair builds a new map, so the loaded cache object is not changed before
        // writing.
        val json = currentData.copy(
            plugins = currentData.plugins.copy(
                bukkit = currentData.plugins.bukkit + (manager.get(PluginYMLSettings.NAME) to pluginData)
            )
        )
        if (currentVersion != latestVersion) {
            println("Current version: $currentVersion, Latest version: $latestVersion")
            println("Is this correct? (y/n)")
            // Only "n" rejects; any other answer saves the entry.
            if (readln().equals("n", ignoreCase = true)) {
                continue
            }
        }
        // The whole cache is overwritten with the new JSON.
        File("D:/Coding/IdeaProjects/UpdateChecker/cache.json").writeText(gson.toJson(json))
        println("New: \n\n${gson.toJson(json)}\n\n")
    }
}
