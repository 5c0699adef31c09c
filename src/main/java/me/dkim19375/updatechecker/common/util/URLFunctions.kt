/*
 * Fetches URL content with a fixed User-Agent header.
 */
package me.dkim19375.updatechecker.common.util

import java.io.InputStream
import java.net.URL

private const val USER_AGENT = "UpdateChecker"

/**
 * The URL's content, asked for with this program's User-Agent, which APIs such as GitHub's require.
 */
val URL.inputStream: InputStream
    get() = openConnection().apply { setRequestProperty("User-Agent", USER_AGENT) }.getInputStream()

/**
 * Reads every byte and decodes it as UTF-8. use closes the stream even when reading fails.
 */
fun URL.readTextWithAgent(): String = inputStream.use { it.readBytes().decodeToString() }
