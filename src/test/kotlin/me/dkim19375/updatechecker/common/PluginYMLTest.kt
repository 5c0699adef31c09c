/*
 * Checks that UpdateCheckManager reads the name, main class, authors and version from a jar's
 * plugin.yml, and returns a null version for a jar without one.
 */
package me.dkim19375.updatechecker.common

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import me.dkim19375.updatechecker.common.data.PluginYMLSettings
import me.dkim19375.updatechecker.common.manager.UpdateCheckManager
import me.dkim19375.updatechecker.pluginJar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginYMLTest {
    @Test
    fun `reads the plugin yml of a jar, and null for a jar without one`(@TempDir dir: File) {
        val jar = pluginJar(dir.resolve("Alpha.jar"), "Alpha", "1.0")
        // The !! asserts that a manager is returned for a jar that has a plugin.yml.
        val yml = UpdateCheckManager.getManagerFromJAR(jar.inputStream())!!
        assertEquals("Alpha", yml[PluginYMLSettings.NAME])
        assertEquals("example.Alpha", yml[PluginYMLSettings.MAIN])
        // The single author comes first, then the list: "Someone" from author, then "A" and "B"
        // from authors, as in pluginJar's default yml.
        assertEquals(listOf("Someone", "A", "B"), PluginYMLSettings.getAuthors(yml[PluginYMLSettings.AUTHORS], yml[PluginYMLSettings.AUTHOR]))
        assertEquals("1.0", UpdateCheckManager.getVersionFromJAR(jar.inputStream()))

        val empty = dir.resolve("Empty.jar")
        // This zip holds only readme.txt and no plugin.yml, so no version can be read.
        ZipOutputStream(empty.outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")) }
        assertNull(UpdateCheckManager.getVersionFromJAR(empty.inputStream()))
    }
}
