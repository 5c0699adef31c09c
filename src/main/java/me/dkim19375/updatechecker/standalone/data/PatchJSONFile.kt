package me.dkim19375.updatechecker.standalone.data

/**
 * patch.json inside a server launcher jar.
 */
data class PatchJSONFile(val version: String)
