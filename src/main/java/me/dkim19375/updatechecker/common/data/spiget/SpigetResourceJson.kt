/*
 * Holds Spiget's view of a resource and its file, and compares it with a local jar. fileSizeDiff
 * multiplies the listed size by the unit's byte factor from unitBytes, subtracts the local length
 * and takes the absolute value. format puts that difference into a one-line summary.
 * getDownloadURL builds Spiget's download link from the resource id.
 */
package me.dkim19375.updatechecker.common.data.spiget

import java.io.File
import java.net.URL
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * A resource as Spiget's API gives it.
 */
data class SpigetResourceJson(val id: Int, val name: String, val file: SpigetFile) {
    /**
     * How many bytes the listed file size is from the local file's length.
     */
    fun fileSizeDiff(local: File): Double = abs(file.size * file.unitBytes() - local.length())

    /**
     * Example: 1 KB against a 1000-byte file prints "1.0 KB (.jar), 24 bytes off".
     */
    fun format(local: File): String =
        "$name (ID: $id) - ${file.size} ${file.sizeUnit} (${file.type}), ${fileSizeDiff(local).roundToLong()} bytes off"

    data class SpigetFile(val type: String, val size: Double, val sizeUnit: String) {
        /**
         * Spiget's download of the file, which it serves for files uploaded as jars only.
         */
        fun getDownloadURL(resource: SpigetResourceJson): URL? =
            if (type == ".jar") URL("https://api.spiget.org/v2/resources/${resource.id}/download") else null

        /**
         * Units are binary and matched ignoring case, so "kb" counts as 1024. Any other unit, "B"
         * included, counts as plain bytes.
         */
        fun unitBytes(): Double = when (sizeUnit.uppercase()) {
            "KB" -> 1024.0
            "MB" -> 1024.0 * 1024
            "GB" -> 1024.0 * 1024 * 1024
            else -> 1.0
        }
    }
}
