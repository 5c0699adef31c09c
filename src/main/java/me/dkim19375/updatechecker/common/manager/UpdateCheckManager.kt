/*
 * Checks installed plugins and this checker against remote release data, then downloads
 * replacement JARs. fetchData reads a shared plugin index and matches it to installed plugins. It
 * resolves each plugin's source string to a JAR URL and reads the version from that JAR's
 * plugin.yml into pluginData. checkForUpdates compares those versions with the installed ones and
 * stores the outdated set, which updateFiles reuses to download new JARs and delete old ones. The
 * checker updates itself by comparing a SHA-256 of its own JAR with a published checksum. When
 * shouldRunIO returns false, public entry points re-post themselves onto executors and report
 * through callbacks.
 */
package me.dkim19375.updatechecker.common.manager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.system.measureTimeMillis
import me.dkim19375.updatechecker.common.data.PluginYMLSettings
import me.dkim19375.updatechecker.common.data.curseforge.CurseForgeAPIJson
import me.dkim19375.updatechecker.common.data.github.GithubReleaseJson
import me.dkim19375.updatechecker.common.data.jenkins.JenkinsAPIJson
import me.dkim19375.updatechecker.common.data.plugin.CurrentPluginData
import me.dkim19375.updatechecker.common.data.plugin.PluginDataJson
import me.dkim19375.updatechecker.common.data.plugin.PluginsJson
import me.dkim19375.updatechecker.common.data.spiget.SpigetResourceJson
import me.dkim19375.updatechecker.common.util.InstantTypeAdapter
import me.dkim19375.updatechecker.common.util.YamlStringResource
import me.dkim19375.updatechecker.common.util.inputStream
import me.dkim19375.updatechecker.common.util.readTextWithAgent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.atomicInteger
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.atomicReference
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.concurrentMapOf
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.containsIgnoreCase
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getIgnoreCase
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getResult
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.setDecimalPlaces
import me.mattstudios.config.SettingsManager

@Suppress("MemberVisibilityCanBePrivate")
abstract class UpdateCheckManager {
    companion object {
        /**
         * Walks the archive entries in order and builds a settings manager from the first entry
         * named plugin.yml, ignoring case. Returns null for a null stream or when no entry
         * matches. In both non-null cases use closes the zip stream, and with it the wrapped
         * stream.
         */
        fun getManagerFromJAR(inputStream: InputStream?): SettingsManager? {
            if (inputStream == null) {
                return null
            }
            (inputStream as? ZipInputStream ?: ZipInputStream(inputStream)).use { zipStream ->
                var entry: ZipEntry?
                while (zipStream.nextEntry.also { entry = it } != null) {
                    // Entry names include their directory path, so only a plugin.yml at the
                    // archive root matches.
                    if (!entry!!.name.equals("plugin.yml", ignoreCase = true)) {
                        continue
                    }
                    // readBytes stops at the end of the current entry, so only plugin.yml's bytes
                    // are parsed. reload is called before the manager is returned.
                    return SettingsManager.from(YamlStringResource(String(zipStream.readBytes()))).configurationData(
                        PluginYMLSettings::class.java
                    ).create().apply { reload() }
                }
                // Reached when the archive has no root plugin.yml.
                return null
            }
        }

        /**
         * Null when the stream is null, when there is no plugin.yml, or when the manager yields no
         * version.
         */
        fun getVersionFromJAR(inputStream: InputStream?): String? = getManagerFromJAR(inputStream)?.get(PluginYMLSettings.VERSION)
    }

    /**
     * The single index of update sources for all plugins, read only by fetchData.
     */
    private val pluginsListURL = URL("https://files.updates.example/plugins.json")
    /**
     * Built lazily. Instant fields go through the custom adapter so GitHub release times can be
     * compared in getJARDownload.
     */
    protected val gson: Gson by lazy {
        GsonBuilder().enableComplexMapKeySerialization().disableHtmlEscaping()
            .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
            .create()
    }
    /**
     * Epoch milliseconds of the last completed fetchData; 0 means no fetch has finished.
     */
    private var lastUpdated: Long = 0L
    /**
     * The outer fetchData task and the per-plugin lookups it submits share these four threads. The
     * outer task holds one thread while it waits, so at most three lookups run at once.
     */
    private val fetchExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(4) }
    /**
     * A single thread, so re-posted updateFiles calls run one after another.
     */
    private val updateFilesExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Shared by isUpToDate and getLatestCheckerUpdate when they re-post themselves.
     */
    private val checkMainUpdateExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    protected abstract fun getPluginsFolder(): File

    /**
     * Maps a plugin's real name to its latest remote version and its index entry. Lookup tasks
     * write it from worker threads. Entries are only added or overwritten, so a failed lookup
     * keeps the previous value.
     */
    private val pluginData: MutableMap<String, Pair<String, PluginDataJson>> = concurrentMapOf()
    protected abstract fun getAllPlugins(): Set<CurrentPluginData>
    protected abstract fun getPlugin(name: String): CurrentPluginData?

    protected open fun getPluginData(file: File): CurrentPluginData? {
        val yml = getManagerFromJAR(file.inputStream()) ?: return null
        return CurrentPluginData(
            realName = yml[PluginYMLSettings.NAME],
            version = yml[PluginYMLSettings.VERSION],
            authors = PluginYMLSettings.getAuthors(
                authors = yml[PluginYMLSettings.AUTHORS],
                author = yml[PluginYMLSettings.AUTHOR],
            ),
            file = file,
        )
    }

    /**
     * Real name to JAR file, filled while getPluginFile scans the plugins folder.
     */
    private val pluginFileCache: MutableMap<String, File> = mutableMapOf()
    protected abstract fun logInfo(message: String, level: Level = Level.INFO)
    /**
     * Real names of plugins whose download has begun in updateFiles. A name is added before its
     * copy starts.
     */
    private val updatedPlugins: MutableSet<String> = mutableSetOf()
    protected abstract fun shouldRunIO(): Boolean

    protected abstract fun getVersionNum(): Int

    /**
     * One lazily created digest. digest() resets it after each call, so it can be reused.
     */
    private val sha256: MessageDigest by lazy { MessageDigest.getInstance("SHA-256") }
    /**
     * Calls result exactly once: true only when the checksums match, and false on every other path
     * through the finally block. That includes a missing file and a thrown exception, which still
     * propagates after result(false).
     */
    fun isUpToDate(silent: Boolean = false, result: (Boolean) -> Unit) {
        if (!shouldRunIO()) {
            // Re-runs on the dedicated thread and returns at once to the caller.
            checkMainUpdateExecutor.execute {
                isUpToDate(silent, result)
            }
            return
        }
        // Set just before result(true) so the finally block does not report a second time.
        var responded = false
        try {
            val updateCheckerFile = getUpdateCheckerFile() ?: run {
                if (!silent) {
                    logInfo("Could not get the current update checker's file!")
                }
                return
            }
            if (!silent) {
                logInfo("Checking for updates for UpdateChecker")
            }
            // Strip a duplicate-download suffix such as " (1).jar"
            val file = updateCheckerFile.name.let {
                // The suffix check needs '(' exactly seven characters from the end, so only
                // one-digit copies match. "UpdateChecker (1).jar" becomes "UpdateChecker.jar",
                // while "UpdateChecker (12).jar" is left unchanged.
                if (it.endsWith(").jar") && it[it.length - 7] == '(') it.substringBeforeLast('(').trimEnd() + ".jar" else it
            }.trim()
            // The remote checksum file is named after the normalized JAR name. Keeping only
            // letters and digits drops newlines and spaces. The local hex is lowercase and the
            // comparison is case-sensitive, so the remote hash must be lowercase too.
            val checksum = URL("https://files.updates.example/$file.sha256").readText()
                .filter { it.isLetterOrDigit() }
            // Reads the whole running JAR into memory to hash it.
            val currentHash = sha256(updateCheckerFile.readBytes())
                .filter { it.isLetterOrDigit() }
            if (checksum == currentHash) {
                if (!silent) {
                    logInfo("UpdateChecker is up to date!")
                }
                responded = true
                result(true)
                return
            }
            if (!silent) {
                logInfo("UpdateChecker is outdated!")
            }
        } finally {
            if (!responded) {
                result(false)
            }
        }
    }

    /**
     * Hex-encodes the 32-byte digest as 64 lowercase characters, two per byte.
     */
    private fun sha256(bytes: ByteArray): String {
        val hash: ByteArray = sha256.digest(bytes)
        val hexString = StringBuilder() // This will contain hash as hexadecimal
        for (i in hash.indices) {
            // The mask turns the signed byte into 0–255. Byte -1 becomes 255 and prints as "ff"
            // rather than "ffffffff".
            val hex = Integer.toHexString(0xff and hash[i].toInt())
            // Pads values below 16, so 10 prints as "0a" instead of "a", keeping every byte at two
            // characters.
            if (hex.length == 1) hexString.append('0')
            hexString.append(hex)
        }
        return hexString.toString()
    }

    protected abstract fun getUpdateCheckerFile(): File?
    fun getLatestCheckerUpdate(checkSilent: Boolean, update: (ByteArray) -> Unit = {}) {
        if (!shouldRunIO()) {
            checkMainUpdateExecutor.execute {
                getLatestCheckerUpdate(checkSilent, update)
            }
            return
        }
        val result = CompletableFuture<Boolean>()
        // With shouldRunIO true on this thread, isUpToDate finishes inline and completes the
        // future before get is reached.
        this.isUpToDate(checkSilent, result::complete)
        if (result.get()) {
            return
        }
        // Falls back to "none" when there is no checker file, then applies the same one-digit
        // suffix rule as isUpToDate.
        val file = (getUpdateCheckerFile()?.name ?: "none").let {
            if (it.endsWith(").jar") && it[it.length - 7] == '(') it.substringBeforeLast('(').trimEnd() + ".jar" else it
        }.trim()
        val url = URL("https://files.updates.example/$file")
        val connection = url.openConnection() as HttpURLConnection
        // The byte count reported by the server; it is the denominator for every progress figure
        // below.
        val size = connection.contentLength
        val newFileData = ByteArrayOutputStream()
        var lastPercent = 0
        // For example, 5,242,880 bytes gives 5.0 MB.
        val totalMB = (size / 1024.0 / 1024.0).setDecimalPlaces(2)
        logInfo("Download size: ${totalMB}MB")
        connection.inputStream.use { inputStream ->
            var bytesRead: Int
            var i = 0
            // Reads one byte per call; i counts the bytes received so far.
            while (inputStream.read().also { bytesRead = it } != -1) {
                newFileData.write(bytesRead)
                i++
                val percent = (i.toDouble() / size * 100).setDecimalPlaces(2).let { if (it % 1 == 0.0) it.roundToInt().toString() else it.toString() }
                val percentFloored = (floor(i.toDouble() / size * 100)).roundToInt()
                // Logs about every 20 percent. When the floored percent first reaches 20,
                // lastPercent becomes 20 and the next line waits for 40.
                if (percentFloored >= lastPercent + 20) {
                    val currentMB = (i.toDouble() / 1024.0 / 1024.0).setDecimalPlaces(2)
                    logInfo("Downloaded: $percent% ($currentMB/$totalMB MB)")
                    lastPercent += 20
                }
            }
        }
        connection.disconnect()
        logInfo("Download complete")
        update(newFileData.toByteArray())
    }

    /**
     * Real names found outdated by the latest checkForUpdates, or null before the first run. The
     * atomic delegate lets other threads see the value.
     */
    private var outdated: Set<String>? by atomicReference(null)

    /**
     * With fetchData true, it refreshes pluginData on the fetch pool and then re-runs itself there
     * with fetchData false, so the callback runs on that thread. Versions are compared as exact
     * strings, so any difference counts as outdated, even an older remote version.
     */
    fun checkForUpdates(silent: Boolean = false, fetchData: Boolean = true, callback: (Set<String>) -> Unit = {}) {
        if (fetchData) {
            this.fetchData {
                this@UpdateCheckManager.checkForUpdates(silent, callback = callback, fetchData = false)
            }
            return
        }
        val log = mutableListOf<String>()
        val plugins = mutableSetOf<String>()
        this.pluginData
            .forEach { (name, pair) ->
                val data = getPlugin(name) ?: return@forEach
                val current = data.version
                // The checker itself is left out here because it updates through the checksum
                // path.
                if (pair.first == current || name == "UpdateChecker") {
                    return@forEach
                }
                plugins.add(data.realName)
                log.add("$name is outdated. Current version: $current, Latest version: ${pair.first}, Download at: ${pair.second.downloadURL}")
            }
        if (log.isNotEmpty() && !silent) {
            logInfo("${log.size} plugin${if (log.size == 1) " is" else "s are"} outdated.", Level.WARNING)
            log.forEach { logInfo(it, Level.WARNING) }
        }
        // Stored before the callback so updateFiles can reuse it without fetching again.
        outdated = plugins
        callback(plugins)
    }

    /**
     * Uses the cached outdated set unless checkForUpdates is true or no check has run yet. The
     * optional plugins filter matches names case-insensitively, and null means all. The callback
     * receives the number of planned updates, which includes plugins later skipped for lack of a
     * download URL.
     */
    fun updateFiles(checkForUpdates: Boolean, plugins: Set<String>? = null, callback: (Int) -> Unit) {
        if (!shouldRunIO()) {
            updateFilesExecutor.execute {
                updateFiles(checkForUpdates, plugins, callback)
            }
            return
        }
        // takeIf gives null when a fresh check is requested, and outdated is null before any
        // check. In both cases the elvis branch runs a full fetch and blocks until it ends.
        val pluginNames = (outdated?.takeIf { !checkForUpdates } ?: run {
            val future = CompletableFuture<Set<String>>()
            this.checkForUpdates(silent = true, callback = future::complete)
            future.get()
        })
            .filter { plugins == null || plugins.containsIgnoreCase(it) }
            .toSet()
        if (pluginNames.isEmpty()) {
            callback(0)
            return
        }
        val pluginMap: MutableMap<String, Pair<String, PluginDataJson>> = mutableMapOf()
        pluginNames.forEach { name ->
            val data = getPlugin(name) ?: return@forEach
            val dataPair = pluginData[name] ?: return@forEach
            // Checks versions again against pluginData, since the cached set may be older. Plugins
            // already at the latest version drop out.
            val latest = dataPair.first.takeIf{ it != data.version} ?: return@forEach
            pluginMap[name] = Pair(latest, dataPair.second)
        }
        val total = pluginMap.size
        // Counts only the plugins whose new JAR was copied and whose old file was passed to
        // deleteFile.
        var count by atomicInteger()
        pluginMap.forEach { (name, pair) ->
            val latest = pair.first
            val plugin = getPlugin(name) ?: return@forEach
            val current = plugin.version
            logInfo("Updating ${plugin.realName} from $current to $latest")
            // Resolves the download URL from the source string again, which makes fresh network
            // calls.
            val url = getJARDownload(pair.second.source)
            if (url == null) {
                logInfo("Could not find the download URL for ${plugin.realName}! (Skipping - $count/$total)")
                return@forEach
            }
            updatedPlugins += plugin.realName
            val pluginFile = plugin.file
            val dir = getPluginsFolder()
            // Finds an unused name: "Name-1.2.jar", then "Name-1.2 (1).jar", "Name-1.2 (2).jar"
            // and so on, so no existing file is overwritten.
            var start = 0
            var newDownloadFile = File(dir, "${plugin.realName}-$latest.jar")
            while (newDownloadFile.exists()) {
                start++
                newDownloadFile = File(dir, "${plugin.realName}-$latest ($start).jar")
            }
            url.inputStream.use {
                Files.copy(it, newDownloadFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The old JAR is handed to deleteFile only after the copy finishes. If the copy
            // throws, the exception leaves the loop and the callback is not reached.
            deleteFile(pluginFile)
            count++
            logInfo("Successfully updated $count/$total plugins! (${plugin.realName})")
        }
        callback(total)
    }

    protected abstract fun deleteFile(file: File)


    /**
     * Runs on the fetch pool. It downloads the index and keeps the entries whose names match
     * installed plugins, ignoring case. It then submits one version lookup per plugin to the same
     * pool and waits for all of them. Last, it records lastUpdated and calls callback.
     */
    private fun fetchData(callback: () -> Unit = {}) {
        fetchExecutor.execute {
            logInfo("Checking for Updates...")
            val time = measureTimeMillis {
                val json = try {
                    gson.fromJson(pluginsListURL.readTextWithAgent(), PluginsJson::class.java)
                } catch (t: Throwable) {
                    // The callback still runs so a chained checkForUpdates completes with whatever
                    // pluginData already holds. The error is then rethrown inside this task.
                    logInfo("Failed to fetch plugins list!", Level.SEVERE)
                    callback()
                    throw t
                }
                // Only the bukkit section of the index is used, keyed by plugin name.
                val data = json.plugins.bukkit.toMap()
                val newData = mutableMapOf<String, PluginDataJson>()
                getAllPlugins().forEach { plugin ->
                    newData += (plugin.realName to (data.getIgnoreCase(plugin.realName) ?: run {
                        logInfo("No update information found for plugin: ${plugin.realName}", Level.WARNING)
                        return@forEach
                    }))
                }
                // Starts at 1 so the first finished lookup reports "1/N". Reports follow
                // completion order, not submission order.
                val iteration = AtomicInteger(1)
                newData
                    .map { (name, data) ->
                        fetchExecutor.submit(Runnable {
                            val latest = getVersion(data.source)
                            if (latest != null) {
                                // A null version leaves any earlier entry for this plugin
                                // unchanged.
                                pluginData[name] = latest to data
                            }
                            val checked = iteration.getAndIncrement()
                            logInfo("Successfully checked $checked/${newData.size} plugins (${(checked.toDouble() / newData.size * 100).setDecimalPlaces(1)}%) - $name, latest: $latest")
                        })
                    }
                    .toSet()
                    .forEach { it.getResult().getOrThrow() }
            }
            logInfo("Successfully checked for updates in ${time}ms!")
            lastUpdated = System.currentTimeMillis()
            callback()
        }
    }

    /**
     * Splits the source on "|". The first part picks the provider, ignoring case: jenkins takes a
     * base URL, an optional prefix and an optional suffix; bukkit takes a project id; github takes
     * owner, repo and an asset name prefix; spigot takes a numeric resource id. Unknown providers
     * give null.
     */
    private fun getJARDownload(source: String): URL? {
        val spl = source.split("|")
        return when (spl[0].lowercase()) {
            "jenkins" -> {
                    URL("${spl[1]}/lastStableBuild/api/json").readTextWithAgent().let { gson.fromJson(it, JenkinsAPIJson::class.java) }
                        .artifacts
                        .find {
                            // With prefix P and suffix S (each "" when absent), an artifact is
                            // accepted when its displayPath starts with P or its fileName starts
                            // with S, and either name ends with S with or without ".jar". All
                            // checks ignore case. With no extra arguments, the first artifact
                            // matches.
                            !((!it.displayPath.startsWith(if (2 in spl.indices) spl[2] else "", true) &&
                                    !it.fileName.startsWith(if (3 in spl.indices) spl[3] else "", true)) ||
                                    (!it.displayPath.endsWith(if (3 in spl.indices) spl[3] else "", true) &&
                                            !it.fileName.endsWith(if (3 in spl.indices) spl[3] else "", true) &&
                                            !it.displayPath.removeSuffix(".jar").endsWith(if (3 in spl.indices) spl[3] else "", true) &&
                                            !it.fileName.removeSuffix(".jar").endsWith(if (3 in spl.indices) spl[3] else "", true)))
                        }
                        ?.let {
                            // A matching artifact without a relativePath makes the whole function
                            // return null.
                            val relativePath = it.relativePath ?: return null
                            URL("${spl[1]}/lastStableBuild/artifact/$relativePath")
                        }
            }
            "bukkit" -> {
                    // Keeps the newest file by dateReleased. On equal dates the later array
                    // element wins, and an empty array gives null.
                    URL("https://api.curseforge.com/servermods/files?projectIds=${spl[1]}").readTextWithAgent()
                        .let { gson.fromJson(it, Array<CurseForgeAPIJson>::class.java) }
                        .reduceOrNull { acc: CurseForgeAPIJson, cur: CurseForgeAPIJson ->
                            if (acc.dateReleased.after(cur.dateReleased)) {
                                return@reduceOrNull acc
                            }
                            cur
                        }
                        ?.downloadUrl
            }
            "github" -> {
                // Picks the newest release by publishedAt in the same way, then its first asset
                // whose name starts with the given prefix, ignoring case. A missing browser URL
                // returns null.
                URL("https://api.github.com/repos/${spl[1]}/${spl[2]}/releases").readTextWithAgent()
                    .let { gson.fromJson(it, Array<GithubReleaseJson>::class.java) }
                    .reduceOrNull { acc: GithubReleaseJson, cur: GithubReleaseJson ->
                        if (acc.publishedAt.isAfter(cur.publishedAt)) {
                            return@reduceOrNull acc
                        }
                        cur
                    }
                    ?.let { json ->
                        json.assets
                            ?.find { it.name.startsWith(spl[3], true) }
                            ?.let { URL(it.browserDownloadUrl ?: return null) }
                    }
            }
            "spigot" -> {
                // A non-numeric id gives null without any request.
                spl[1].toIntOrNull()?.let { id ->
                    val resourceJson = URL("https://api.spiget.org/v2/resources/$id").readTextWithAgent()
                        .let { gson.fromJson(it, SpigetResourceJson::class.java) }
                    resourceJson.file.getDownloadURL(resourceJson)
                }
            }
            else -> null
        }
    }

    /**
     * Streams the remote JAR only far enough to find plugin.yml. Any error is printed and turned
     * into null, so one bad source does not fail fetchData's wait on its lookups.
     */
    fun getVersion(source: String): String? {
        return try {
            val jarURL = getJARDownload(source) ?: return null
            getVersionFromJAR(jarURL.inputStream)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    private fun checkAsync() {
        // Guards the helpers below: they block on disk and archive reads.
        if (!shouldRunIO()) {
            throw IllegalStateException("This method must not be called from the main thread!")
        }
    }

    /**
     * Returns the cached file when there is one. Otherwise it scans the plugins folder, skipping
     * files already cached, and caches every plugin it identifies along the way. It returns on the
     * first exact, case-sensitive name match.
     */
    private fun getPluginFile(plugin: CurrentPluginData): File? {
        checkAsync()
        val name = plugin.realName
        pluginFileCache[name]?.let { return it }
        // File names already mapped to other plugins; opening them again could not match this
        // name.
        val ignoreFiles = pluginFileCache.values.map(File::getName).toMutableSet()
        val dir = getPluginsFolder()
        for (file in dir.listFiles() ?: emptyArray()) {
            if (file.name in ignoreFiles) {
                continue
            }
            if (!file.isFile) {
                continue
            }
            val pluginName: String = try {
                getPluginData(file)?.realName
            } catch (t: Throwable) {
                // Unreadable files are skipped only for this scan, since ignoreFiles is local.
                ignoreFiles.add(file.name)
                null
            } ?: continue
            pluginFileCache[pluginName] = file
            ignoreFiles.add(file.name)
            if (pluginName == name) {
                return file
            }
        }
        return null
    }
}
