/*
 * Logs text through the server's global logger, at INFO unless a level is given.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.function

import java.util.logging.Level
import org.bukkit.Bukkit

fun logInfo(text: String, level: Level = Level.INFO) = Bukkit.getLogger().log(level, text)

/**
 * JvmName gives this extension its own JVM name; otherwise it would clash with the top-level
 * logInfo, which has the same String and Level parameters.
 */
@JvmName("logText")
fun String.logInfo(level: Level = Level.INFO) = logInfo(this, level)
