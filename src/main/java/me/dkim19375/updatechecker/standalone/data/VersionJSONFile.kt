package me.dkim19375.updatechecker.standalone.data

import com.google.gson.annotations.SerializedName

/**
 * version.json inside a server jar.
 */
data class VersionJSONFile(@SerializedName("release_target") val releaseTarget: String)
