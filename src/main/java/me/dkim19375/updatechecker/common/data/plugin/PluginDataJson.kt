package me.dkim19375.updatechecker.common.data.plugin

/**
 * One entry of the plugins list: where its latest version comes from (see the formats in DataGetter)
 * and where a user downloads it.
 */
data class PluginDataJson(
    val authors: List<String>,
    val mainClass: String,
    val source: String,
    val downloadURL: String,
)
