/*
 * Tests StandaloneUpdateCheckManager against a temporary folder. layOut puts each named plugin's
 * jar into plugins at version 1.0. Under web it writes the plugin list and the replies of Spiget,
 * CurseForge, GitHub and Jenkins, keyed by host and path, and then startWeb serves them. Every
 * reply leads to a jar at version 2.0. outdated blocks on the callback of checkForUpdates to get
 * its set, and the tests check which plugins count as outdated, which jars updateFiles replaces
 * and which cases give no update.
 */
package me.dkim19375.updatechecker.standalone

import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import me.dkim19375.updatechecker.pluginJar
import me.dkim19375.updatechecker.serve
import me.dkim19375.updatechecker.startWeb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StandaloneUpdateCheckManagerTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy because JUnit sets dir only after construction, and reading it in an initializer would
     * throw.
     */
    private val plugins by lazy { dir.resolve("plugins") }
    private val web by lazy { dir.resolve("web") }

    /** Installs each plugin at 1.0 and lists it with its source; each source gives version 2.0. */
    private fun layOut(vararg sources: Pair<String, String>) {
        sources.forEach { (name, _) -> pluginJar(plugins.resolve("$name-1.0.jar"), name, "1.0") }
        // For Alpha to Spigot|1 this writes
        // {"plugins":{"bukkit":{"Alpha":{"authors":[],"mainClass":"example.Alpha","source":"Spigot|1","downloadURL":""}}}},
        // with one comma-joined entry per source.
        web.serve(
            "files.updates.example/plugins.json",
            sources.joinToString(",", """{"plugins":{"bukkit":{""", "}}}") { (name, source) ->
                """"$name":{"authors":[],"mainClass":"example.$name","source":"$source","downloadURL":""}"""
            },
        )
        web.serve("api.spiget.org/v2/resources/1/index", """{"id":1,"name":"Alpha","file":{"type":".jar","size":1,"sizeUnit":"KB"}}""")
        pluginJar(web.resolve("api.spiget.org/v2/resources/1/download"), "Alpha", "2.0")
        // Beta is outdated only if the release with the later dateReleased, 2000, is taken, since
        // old.jar holds 1.0.
        web.serve(
            "api.curseforge.com/servermods/files?projectIds=2",
            """[{"dateReleased":2000,"downloadUrl":"https://dl.example/beta.jar"},{"dateReleased":1000,"downloadUrl":"https://dl.example/old.jar"}]""",
        )
        pluginJar(web.resolve("dl.example/beta.jar"), "Beta", "2.0")
        web.serve(
            "api.github.com/repos/me/gamma/releases",
            """[{"published_at":"2024-01-01T00:00:00Z","assets":[{"name":"Gamma.jar","browser_download_url":"https://dl.example/old.jar"}]},
               {"published_at":"2025-01-01T00:00:00Z","assets":[{"name":"Sources.zip"},{"name":"Gamma.jar","browser_download_url":"https://dl.example/gamma.jar"}]}]""",
        )
        pluginJar(web.resolve("dl.example/gamma.jar"), "Gamma", "2.0")
        pluginJar(web.resolve("dl.example/old.jar"), "Old", "1.0")
        web.serve(
            "ci.example/job/delta/lastStableBuild/api/json",
            """{"artifacts":[{"displayPath":"Delta.jar","fileName":"Delta.jar","relativePath":"target/Delta.jar"}]}""",
        )
        pluginJar(web.resolve("ci.example/job/delta/lastStableBuild/artifact/target/Delta.jar"), "Delta", "2.0")
        startWeb(web)
    }

    /**
     * Turns the callback into a blocking result; if the callback does not run within 30 seconds,
     * get throws TimeoutException.
     */
    private fun StandaloneUpdateCheckManager.outdated(): Set<String> =
        CompletableFuture<Set<String>>().also { checkForUpdates(silent = true, callback = it::complete) }.get(30, TimeUnit.SECONDS)

    @Test
    fun `finds the outdated plugins of each source kind`() {
        layOut("Alpha" to "Spigot|1", "Beta" to "Bukkit|2", "Gamma" to "Github|me|gamma|Gam", "Delta" to "Jenkins|https://ci.example/job/delta|Delta")
        // A newer version may hold the installed one: 1.10 holds 1.1
        pluginJar(plugins.resolve("Alpha-1.0.jar"), "Alpha", "1.1")
        pluginJar(web.resolve("api.spiget.org/v2/resources/1/download"), "Alpha", "1.10")
        assertEquals(setOf("Alpha", "Beta", "Gamma", "Delta"), StandaloneUpdateCheckManager(plugins).outdated())
    }

    @Test
    fun `updates only the plugins named, and keeps a jar whose download fails`() {
        layOut("Alpha" to "Spigot|1", "Beta" to "Bukkit|2")
        val manager = StandaloneUpdateCheckManager(plugins)
        val updated = CompletableFuture<Int>()
        // Lower-case alpha still selects Alpha, and a count of 1 shows that Beta, which is also
        // outdated, is left alone.
        manager.updateFiles(true, setOf("alpha"), updated::complete)
        assertEquals(1, updated.get(30, TimeUnit.SECONDS))
        web.resolve("dl.example/beta.jar").delete()
        assertThrows<FileNotFoundException> { manager.updateFiles(false, setOf("beta")) {} }
        assertEquals(listOf("Alpha-2.0.jar", "Beta-1.0.jar"), plugins.list()!!.sorted())
    }

    @Test
    fun `the same version, an unlisted plugin, an unknown source and a missing list are no updates`() {
        layOut("Alpha" to "Spigot|1", "Beta" to "Sourceforge|2")
        // Overwrites the jar at 2.0, equal to Spiget's reply, so Alpha is current even though its
        // file name says 1.0.
        pluginJar(plugins.resolve("Alpha-1.0.jar"), "Alpha", "2.0")
        pluginJar(plugins.resolve("Unlisted.jar"), "Unlisted", "1.0")
        val manager = StandaloneUpdateCheckManager(plugins)
        assertTrue(manager.outdated().isEmpty())
        assertNull(manager.getVersion("Sourceforge|2"))
        // Without the list the check must still finish within the 30 seconds, with an empty set.
        web.resolve("files.updates.example/plugins.json").delete()
        assertTrue(StandaloneUpdateCheckManager(plugins).outdated().isEmpty())
    }
}
