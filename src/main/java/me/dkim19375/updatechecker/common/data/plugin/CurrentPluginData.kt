package me.dkim19375.updatechecker.common.data.plugin

import java.io.File

/**
 * A plugin installed in the plugins folder.
 */
data class CurrentPluginData(
    val realName: String,
    val version: String,
    val authors: List<String>,
    val file: File,
)
