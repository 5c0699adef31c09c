/*
 * Runs the standalone checker twice against a served plugins list that offers Alpha 2.0 for an
 * installed Alpha 1.0. The first run serves the SHA-256 of the checker's own jar, so the checker
 * counts as current and only Alpha is updated. The second run serves a mismatching checksum and a
 * 9.9 checker jar, and the answer "y:self" makes the checker write that jar and delete itself.
 */
package me.dkim19375.updatechecker.standalone

import java.io.File
import java.security.MessageDigest
import me.dkim19375.updatechecker.JavaProcess
import me.dkim19375.updatechecker.pluginJar
import me.dkim19375.updatechecker.serve
import me.dkim19375.updatechecker.startWeb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StandaloneCheckerIT {
    @Test
    fun `checks its own jar against the served checksum and updates itself`(@TempDir dir: File) {
        val built = File(System.getProperty("plugin.jar"))
        val jar = built.copyTo(dir.resolve("plugins/${built.name}"))
        val web = dir.resolve("web")
        val address = startWeb(web)
        web.serve(
            "files.updates.example/plugins.json",
            """{"plugins":{"bukkit":{"Alpha":{"authors":[],"mainClass":"example.Alpha","source":"Spigot|1","downloadURL":""}}}}""",
        )
        web.serve("api.spiget.org/v2/resources/1/index", """{"id":1,"name":"Alpha","file":{"type":".jar","size":1,"sizeUnit":"KB"}}""")
        pluginJar(web.resolve("api.spiget.org/v2/resources/1/download"), "Alpha", "2.0")
        pluginJar(dir.resolve("plugins/Alpha-1.0.jar"), "Alpha", "1.0")
        // Lowercase hex, two digits per byte. It is served with a trailing newline, and the
        // checker still treats it as equal.
        val hash = MessageDigest.getInstance("SHA-256").digest(jar.readBytes()).joinToString("") { "%02x".format(it) }
        web.serve("files.updates.example/${jar.name}.sha256", "$hash\n")
        // The checker jar comes first on the classpath, with the standin jar after it. The answer
        // is sent only once the prompt has appeared.
        fun checker(answer: String) = JavaProcess(dir, "$jar:${System.getProperty("standin.jar")}", address, "me.dkim19375.updatechecker.standalone.UpdateCheckerMainKt", "plugins")
            .apply { await("Would you like to update?"); send(answer) }.end()
        // A current checker goes straight on to the plugins
        assertTrue("Updated 1 plugin!" in checker("y"))

        // "0" never equals the jar's hash, so the checker now counts itself as outdated.
        web.serve("files.updates.example/${jar.name}.sha256", "0")
        pluginJar(web.resolve("files.updates.example/${jar.name}"), "UpdateChecker", "9.9")
        checker("y:self")
        // The running checker jar is gone, deleted on exit, and Alpha-2.0.jar remains from the
        // first run.
        assertEquals(listOf("Alpha-2.0.jar", "UpdateChecker-9.9.jar"), dir.resolve("plugins").list()!!.sorted())
    }
}
