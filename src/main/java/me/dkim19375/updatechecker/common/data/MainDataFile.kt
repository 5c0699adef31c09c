package me.dkim19375.updatechecker.common.data

/**
 * The content of the plugin's data.json.
 */
class MainDataFile
