/*
 * Gson maps a GitHub release onto these classes, with SerializedName renaming the snake_case keys;
 * assets is null when the key is absent.
 */
package me.dkim19375.updatechecker.common.data.github

import com.google.gson.annotations.SerializedName
import java.time.Instant

/**
 * A release, as GitHub's releases API lists them.
 */
data class GithubReleaseJson(
    @SerializedName("published_at") val publishedAt: Instant,
    val assets: List<Asset>?,
) {
    /**
     * browserDownloadUrl is nullable because an asset may come without that key.
     */
    data class Asset(
        val name: String,
        @SerializedName("browser_download_url") val browserDownloadUrl: String?,
    )
}
