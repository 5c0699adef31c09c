/*
 * The command-line entry point, which checks a plugins folder for updates and installs them after
 * asking on stdin. It first blocks on two futures filled from callbacks: the set of outdated
 * plugins and whether the checker itself is current. It exits when nothing is outdated, and
 * otherwise parses the answer and an optional list of plugins. When the checker is outdated and
 * selected, the new jar is written and the plugin update then runs from inside that callback.
 * Otherwise the plugins are updated directly, and every path ends in exitProcess.
 */
package me.dkim19375.updatechecker.standalone

import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import me.dkim19375.updatechecker.common.manager.UpdateCheckManager

fun main(args: Array<String>) {
    val pluginFolder = File(args.getOrElse(0) { "" })
    val manager = StandaloneUpdateCheckManager(pluginFolder)
    val updatesFound = CompletableFuture<Set<String>>()
    val isMainUpToDate = CompletableFuture<Boolean>()
    // isUpToDate runs only after the update set arrives, and both get() calls below block until
    // these callbacks complete.
    manager.checkForUpdates {
        updatesFound.complete(it)
        manager.isUpToDate {
            isMainUpToDate.complete(it)
        }
    }
    if (updatesFound.get().isEmpty() && isMainUpToDate.get()) {
        println("No updates found")
        exitProcess(0)
    }
    println("Would you like to update? (y/n)")
    // The part before any colon must be a non-empty prefix of "yes", ignoring case. "y" or "YE" go
    // on, while "", "n" or "yess" exit.
    val input = readln()
    // Input format: "<answer>[:plugin1,plugin2,...]"
    if (input.split(':')[0].trim().let { it.isEmpty() || !"yes".startsWith(it, ignoreCase = true) }) {
        println("Bye!")
        exitProcess(0)
    }
    val amount = CompletableFuture<Int>()
    // The names of installed plugins that the typed names are matched against.
    val allPlugins = manager.installedPlugins.keys.toSet()
    // With no ":" the list is null, meaning update everything. Each name maps to the first
    // installed plugin it prefixes, ignoring case; names matching nothing are dropped.
    val plugins = input.split(':').getOrNull(1)?.split(',')?.map { it.trim() }?.mapNotNull {
        if (it.equals("self", ignoreCase = true)) {
            "self"
        } else {
            // Example: with Alpha and Beta installed, "y:al, self, zz" gives {Alpha, self}.
            allPlugins.firstOrNull { i -> i.startsWith(it, ignoreCase = true) }
        }
    }?.toSet()
    // A list was given but nothing in it matched.
    if (plugins?.isEmpty() == true) {
        println("No plugins inputted!")
        exitProcess(0)
    }
    // Blocks until the update callback gives a count, prints it with the plural as needed
    // ("Updated 1 plugin!" or "Updated 3 plugins!"), then exits.
    fun updateFiles() {
        manager.updateFiles(checkForUpdates = false, plugins = plugins, callback = {
            amount.complete(it)
        })
        println("Updated ${amount.get()} plugin${if (amount.get() == 1) "" else "s"}!")
        exitProcess(0)
    }
    // The checker updates itself only when it is outdated, as it only calls back with a new jar
    val self = (plugins == null || plugins.contains("self")) && !isMainUpToDate.get()
    if (self) {
        manager.getLatestCheckerUpdate(true) {
            // The version comes from the downloaded jar's plugin.yml, so a 9.9 jar is saved as
            // UpdateChecker-9.9.jar. A null version leaves only "UpdateChecker".
            val version = UpdateCheckManager.getVersionFromJAR(ByteArrayInputStream(it))
            var fileName = "UpdateChecker${if (version != null) "-$version" else ""}"
            val folder = File(args.getOrElse(0) { "" })
            var index = 1
            // Appends a counter until the name is free: "UpdateChecker-1.2" becomes
            // "UpdateChecker-1.2 (1)", then " (1)" is replaced by " (2)".
            while (File(folder, "$fileName.jar").exists()) {
                fileName = fileName.removeSuffix(" (${index - 1})")
                fileName += " ($index)"
                index++
            }
            index = 1
            while (File(folder, "$fileName.jar").exists()) {
                fileName = fileName.removeSuffix(" (${index - 1})")
                fileName += " ($index)"
                index++
            }
            println("Does file ${File(folder, "$fileName.jar")} exist? ${File(folder, "$fileName.jar").exists()}")
            val file = File(folder, "$fileName.jar")
            file.parentFile.mkdirs()
            file.createNewFile()
            file.writeBytes(it)
            // Remove the currently running jar once the new one is in place
            File(manager::class.java.protectionDomain.codeSource.location.toURI()).deleteOnExit()
            println("Updated UpdateChecker to version $version ($fileName.jar)!")
            // updateFiles ends in exitProcess, and that JVM shutdown is when deleteOnExit removes
            // the running jar.
            updateFiles()
        }
        // updateFiles runs from the callback, so it must not also run below.
        return
    }
    updateFiles()
}
