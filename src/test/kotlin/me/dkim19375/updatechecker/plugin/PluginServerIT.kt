/*
 * Integration tests that run the built plugin in a server process started from ServerStandIn, with
 * every download served from a local web folder. startServer installs the plugin beside Alpha,
 * Beta and Gamma at 1.0. It serves Spiget entries where Alpha and Beta are at 2.0 and Gamma stays
 * at 1.0, together with a plugins list, a checksum and a 9.9 checker jar. It then waits for the
 * startup check to report, and each test sends console commands and checks the output and the
 * plugins folder.
 */
package me.dkim19375.updatechecker.plugin

import java.io.File
import me.dkim19375.updatechecker.JavaProcess
import me.dkim19375.updatechecker.pluginJar
import me.dkim19375.updatechecker.serve
import me.dkim19375.updatechecker.startWeb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginServerIT {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy because JUnit injects dir only after the test instance is built.
     */
    private val plugins by lazy { dir.resolve("plugins") }

    /** The built plugin beside Alpha, Beta and Gamma 1.0; Alpha and Beta 2.0 and the plugin 9.9 are served. */
    private fun startServer(): JavaProcess {
        File(System.getProperty("plugin.jar")).copyTo(plugins.resolve("UpdateChecker.jar"))
        val web = dir.resolve("web")
        // withIndex gives Spigot ids 0, 1 and 2. Each name yields one plugins-list entry, and the
        // entries are joined with commas into the bukkit object.
        val list = listOf("Alpha", "Beta", "Gamma").withIndex().joinToString(",") { (id, name) ->
            pluginJar(plugins.resolve("$name-1.0.jar"), name, "1.0")
            // Gamma's served jar stays at 1.0, so only Alpha and Beta count as outdated.
            pluginJar(web.resolve("api.spiget.org/v2/resources/$id/download"), name, if (name == "Gamma") "1.0" else "2.0")
            web.serve("api.spiget.org/v2/resources/$id/index", """{"id":$id,"name":"$name","file":{"type":".jar","size":1,"sizeUnit":"KB"}}""")
            """"$name":{"authors":[],"mainClass":"example.$name","source":"Spigot|$id","downloadURL":""}"""
        }
        web.serve("files.updates.example/plugins.json", """{"plugins":{"bukkit":{$list}}}""")
        // A checksum of "0" differs from the installed jar's, so the plugin reports itself
        // outdated and suggests "update self".
        web.serve("files.updates.example/UpdateChecker.jar.sha256", "0")
        pluginJar(web.resolve("files.updates.example/UpdateChecker.jar"), "UpdateChecker", "9.9")
        return JavaProcess(dir, System.getProperty("standin.jar"), startWeb(web), "standin.ServerStandIn", ".").apply {
            // Startup counts as done only once the self-update hint and both outdated lines have
            // appeared.
            await("Run /updatechecker update self to update the plugin!", "Alpha is outdated.", "Beta is outdated.")
        }
    }

    @Test
    fun `enables, then checks one second later`() {
        // The log returned by end already holds the startup check, which runs without any command.
        val log = startServer().end()
        assertTrue(dir.resolve("plugins/UpdateChecker/data.json").isFile)
        assertTrue("2 plugins are outdated." in log && "Alpha is outdated." in log && "Beta is outdated." in log, log)
    }

    @Test
    fun `help shows its last page at most`() {
        // Page 9 is shown as page 1 of 1, and that page lists the update entry too, so all three
        // commands share it.
        startServer().apply { send("updatechecker help 9"); await("help (page 1/1)"); await("/updatechecker update") }.end()
    }

    @Test
    fun `check reports the updates and the outdated checker`() {
        startServer().apply { send("updatechecker check"); await("Checked for updates! 2 available updates and the update checker is outdated!") }.end()
    }

    @Test
    fun `update replaces the plugins named`() {
        startServer().apply {
            // "nothing" is a prefix of no installed plugin name, so the list comes out empty.
            send("updatechecker update nothing")
            await("No plugins inputted!")
            // "ALP" matches Alpha as a prefix, ignoring case.
            send("updatechecker update ALP")
            await("Updated 1 plugin! A restart is required")
        }.end()
        // Alpha-1.0.jar is replaced by Alpha-2.0.jar. Beta stays at 1.0 though outdated, and the
        // UpdateChecker data folder sits beside the jars.
        assertEquals(listOf("Alpha-2.0.jar", "Beta-1.0.jar", "Gamma-1.0.jar", "UpdateChecker", "UpdateChecker.jar"), plugins.list()!!.sorted())
    }

    @Test
    fun `update self writes the new plugin jar`() {
        startServer().apply { send("updatechecker update self"); await("including UpdateChecker!") }.end()
        // The new jar is named after the 9.9 version in its plugin.yml.
        assertTrue(plugins.resolve("UpdateChecker-9.9.jar").isFile)
    }
}
