/*
 * Test helpers that build plugin jars, lay out files for the local web server from WebStandIn, and
 * drive a separate JVM through its console. Tests put files in a folder laid out as host/path,
 * start the server with startWeb, then launch JavaProcess with the returned address. Output lines
 * go into a queue so that await can block on them while send writes answers. end closes input and
 * waits for the process to exit, failing the test with the full output on timeout.
 */
package me.dkim19375.updatechecker

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.junit.jupiter.api.fail
import standin.WebStandIn

/** A jar with a plugin.yml, as a plugin's author builds it. */
fun pluginJar(file: File, name: String, version: String, yml: String = "main: example.$name\nauthor: Someone\nauthors: [A, B]\n"): File {
    file.parentFile.mkdirs()
    ZipOutputStream(file.outputStream()).use {
        it.putNextEntry(ZipEntry("plugin.yml"))
        // The version is quoted so that YAML keeps values such as 1.0 as text, not a number.
        it.write("name: $name\nversion: '$version'\n$yml".toByteArray())
    }
    return file
}

/** Lays a file into the folder that the web stand-in serves. */
fun File.serve(path: String, text: String) = resolve(path).apply { parentFile.mkdirs() }.writeText(text)

/** Starts the web stand-in on [folder] and points this JVM's https URLs at it; gives its address. */
fun startWeb(folder: File): String =
    "127.0.0.1:${WebStandIn.start(folder, 0).address.port}".also { System.setProperty("standin.web", it) }

/** A program started as the README starts it, through the web stand-in at [web]. */
class JavaProcess(dir: File, classPath: String, web: String, vararg args: String) {
    /**
     * Runs the same java binary as the test JVM, with java.protocol.handler.pkgs pointing URL
     * handling at the standin package. Standard error is merged into the output.
     */
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", classPath,
        "-Djava.protocol.handler.pkgs=standin", "-Dstandin.web=$web", *args,
    ).directory(dir).redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val output = StringBuffer()

    init {
        // A daemon thread, so a child that is still running never keeps the test JVM alive. Each
        // line goes both to the full log and to the queue that await reads.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output.appendLine(it); lines += it } }
    }

    fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    /** Waits for lines of output that contain each of [texts], in any order. */
    fun await(vararg texts: String) {
        val left = texts.toMutableList()
        while (left.isNotEmpty()) {
            // Each line is awaited for at most 30 seconds. A silent child fails the test, naming
            // the first text still missing.
            val line = lines.poll(30, TimeUnit.SECONDS) ?: stop("No \"${left.first()}\" in:\n$output")
            // One line can satisfy several texts. Lines that match none are consumed and lost to
            // later awaits.
            left.removeAll { it in line }
        }
    }

    fun end(): String {
        // Closing stdin tells the child its input has ended.
        process.outputStream.close()
        // Because of ||, stop runs only when the 30-second wait times out.
        process.waitFor(30, TimeUnit.SECONDS) || stop("Still running:\n$output")
        return output.toString()
    }

    private fun stop(message: String): Nothing {
        // Kills the child before fail throws, so no process outlives a failed test.
        process.destroyForcibly()
        fail(message)
    }
}
