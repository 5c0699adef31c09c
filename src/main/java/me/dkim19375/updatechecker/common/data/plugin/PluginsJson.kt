/*
 * The nesting means Gson expects {"plugins":{"bukkit":{name: entry}}}.
 */
package me.dkim19375.updatechecker.common.data.plugin

/**
 * The plugins list (plugins.json), keyed by plugin name.
 */
data class PluginsJson(val plugins: Plugins) {
    data class Plugins(val bukkit: Map<String, PluginDataJson>)
}
