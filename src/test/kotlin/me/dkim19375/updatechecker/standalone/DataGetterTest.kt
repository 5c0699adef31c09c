/*
 * Tests the standalone data tool end to end, and SpigetResourceJson's size and URL helpers on
 * their own. The first test serves a Spiget search with two resources, where only resource 8's
 * download is a copy of the local jar, and expects "Spigot|8" in the cache file. The second traces
 * sizes in several units against a 2048-byte file.
 */
package me.dkim19375.updatechecker.standalone

import java.io.File
import java.net.URL
import me.dkim19375.updatechecker.JavaProcess
import me.dkim19375.updatechecker.common.data.spiget.SpigetResourceJson
import me.dkim19375.updatechecker.common.data.spiget.SpigetResourceJson.SpigetFile
import me.dkim19375.updatechecker.pluginJar
import me.dkim19375.updatechecker.serve
import me.dkim19375.updatechecker.startWeb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DataGetterTest {
    @Test
    fun `adds the Spiget resource whose file is the local jar`(@TempDir dir: File) {
        val jar = pluginJar(dir.resolve("plugins/Delta-1.0.jar"), "Delta", "1.0")
        val web = dir.resolve("web")
        web.serve(
            "api.spiget.org/v2/search/resources/Delta?field=name",
            """[{"id":7,"name":"Delta","file":{"type":".jar","size":1,"sizeUnit":"KB"}},
               {"id":8,"name":"Delta Lite","file":{"type":".jar","size":1,"sizeUnit":"KB"}}]""",
        )
        // Resource 8 serves the installed jar byte for byte, while resource 7 serves a different
        // Delta 0.9 jar.
        jar.copyTo(web.resolve("api.spiget.org/v2/resources/8/download"))
        pluginJar(web.resolve("api.spiget.org/v2/resources/7/download"), "Delta", "0.9")
        web.serve("api.spiget.org/v2/resources/8/index", """{"id":8,"name":"Delta Lite","file":{"type":".jar","size":1,"sizeUnit":"KB"}}""")
        val cache = File(dir, "D:/Coding/IdeaProjects/UpdateChecker/cache.json")
        cache.parentFile.mkdirs()
        // Starts from an empty bukkit map, so the entry the tool writes is the only one.
        cache.writeText("""{"plugins":{"bukkit":{}}}""")

        val tool = JavaProcess(dir, System.getProperty("java.class.path"), startWeb(web), "me.dkim19375.updatechecker.standalone.DataGetterKt")
        // Sends all three input lines in a single write.
        tool.send("plugins\nDelta\nsearch")
        // Waits until the tool prints its "New:" line before closing its input.
        tool.await("New:")
        tool.end()
        // The expected text has a space after the colon, as in pretty-printed JSON.
        assertTrue(""""source": "Spigot|8"""" in cache.readText(), cache.readText())
    }

    @Test
    fun `sizes across units and download URLs`(@TempDir dir: File) {
        // 2048 zero bytes, which is exactly 2 KB in binary units.
        val local = dir.resolve("a.jar").apply { writeBytes(ByteArray(2048)) }
        fun resource(size: Double, unit: String, type: String = ".jar") = SpigetResourceJson(5, "A", SpigetFile(type, size, unit))
        // "B" is not a known unit, so its factor is 1: 2048 × 1 − 2048 = 0.
        assertEquals(0.0, resource(2048.0, "B").fileSizeDiff(local))
        assertEquals(0.0, resource(2.0, "KB").fileSizeDiff(local))
        // 1 MB is 1048576 bytes, which is 1046528 more than the file.
        assertEquals(1024.0 * 1024 - 2048, resource(1.0, "MB").fileSizeDiff(local))
        assertEquals(URL("https://api.spiget.org/v2/resources/5/download"), resource(1.0, "KB").let { it.file.getDownloadURL(it) })
        // A type other than ".jar" gives no download URL.
        assertNull(resource(0.0, "", "external").let { it.file.getDownloadURL(it) })
    }
}
