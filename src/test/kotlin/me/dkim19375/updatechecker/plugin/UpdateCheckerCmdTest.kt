/*
 * Loads and enables the plugin from a jar holding the test resources' plugin.yml. It then runs the
 * updatechecker command as senders with different permission sets and compares the messages each
 * one receives.
 */
package me.dkim19375.updatechecker.plugin

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import me.dkim19375.updatechecker.plugin.util.ErrorMessages
import me.dkim19375.updatechecker.plugin.util.Permissions
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateCheckerCmdTest {
    /**
     * Records messages instead of showing them, and grants a node only when it belongs to one of
     * the given Permissions.
     */
    private class Sender(val permissions: Set<Permissions>) : CommandSender {
        val messages = mutableListOf<String>()
        override fun sendMessage(message: String) { messages += message }
        override fun hasPermission(name: String) = permissions.any { it.perm == name }
    }

    @Test
    fun `senders see and run only what their permissions allow`(@TempDir dir: File) {
        val jar = dir.resolve("plugins/UpdateChecker.jar")
        jar.parentFile.mkdirs()
        ZipOutputStream(jar.outputStream()).use {
            it.putNextEntry(ZipEntry("plugin.yml"))
            it.write(javaClass.getResourceAsStream("/plugin.yml")!!.readBytes())
        }
        Bukkit.setServer(dir)
        val plugin = Bukkit.getPluginManager().loadPlugins(jar.parentFile).single() as UpdateChecker
        Bukkit.getPluginManager().enablePlugin(plugin)
        val command = plugin.getCommand("updatechecker")!!
        // Runs the command under the label "uc" and returns the messages that sender collected.
        fun run(sender: Sender, vararg args: String) = sender.apply { command.executor.onCommand(this, command, "uc", arrayOf(*args)) }.messages

        // Without COMMAND, even update is refused.
        assertEquals(listOf(ErrorMessages.NO_PERMISSION.message), run(Sender(emptySet()), "update"))
        // COMMAND alone is not enough for check, which also needs CHECK.
        assertEquals(listOf(ErrorMessages.NO_PERMISSION.message), run(Sender(setOf(Permissions.COMMAND)), "check"))
        // The recheck flag is no plugin name
        assertEquals(listOf("${ChatColor.GREEN}Automatically updating..."), run(Sender(setOf(Permissions.COMMAND)), "update", "true"))
        // Page 0 still lists the first page. After dropping the header, the second word of "/uc
        // help - ..." gives each command, and update is missing because this sender lacks UPDATE.
        assertEquals(
            listOf("help", "check"),
            run(Sender(setOf(Permissions.COMMAND, Permissions.CHECK)), "help", "0").drop(1).map { it.split(' ')[1] },
        )
    }
}
