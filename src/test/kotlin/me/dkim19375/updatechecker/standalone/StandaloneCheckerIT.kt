package me.dkim19375.updatechecker.standalone

import java.io.File
import java.security.MessageDigest
import me.dkim19375.updatechecker.JavaProcess
import me.dkim19375.updatechecker.pluginJar
import me.dkim19375.updatechecker.serve
import me.dkim19375.updatechecker.startWeb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StandaloneCheckerIT {
    @Test
    fun `checks its own jar against the served checksum and updates itself`(@TempDir dir: File) {
        val built = File(System.getProperty("plugin.jar"))
        val jar = built.copyTo(dir.resolve("plugins/${built.name}"))
        val web = dir.resolve("web")
        val address = startWeb(web)
        web.serve("files.updates.example/plugins.json", """{"plugins":{"bukkit":{}}}""")
        val hash = MessageDigest.getInstance("SHA-256").digest(jar.readBytes()).joinToString("") { "%02x".format(it) }
        web.serve("files.updates.example/${jar.name}.sha256", "$hash\n")
        fun checker() = JavaProcess(dir, "$jar:${System.getProperty("standin.jar")}", address, "me.dkim19375.updatechecker.standalone.UpdateCheckerMainKtKt", "plugins")
        checker().await("No updates found")

        web.serve("files.updates.example/${jar.name}.sha256", "0")
        pluginJar(web.resolve("files.updates.example/${jar.name}"), "UpdateChecker", "9.9")
        checker().apply { await("Would you like to update?"); send("y:self") }.end()
        assertEquals(listOf("UpdateChecker-9.9.jar"), dir.resolve("plugins").list()!!.toList())
    }
}
