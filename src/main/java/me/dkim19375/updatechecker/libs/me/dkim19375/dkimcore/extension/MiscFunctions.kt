/*
 * Helpers for waiting on a future, rounding doubles and creating files with their folders.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension

import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.round

/**
 * Waits for the future, at most [timeout] when one is given: its value, or what it threw, as a [Result].
 */
fun <T> Future<T>.getResult(timeout: Long? = null, unit: TimeUnit = TimeUnit.MILLISECONDS): Result<T> =
    runCatching { if (timeout == null) get() else get(timeout, unit) }

/**
 * Multiplies by 10^places, rounds and divides back: 3.14159 with 2 places gives 314.159, then 314,
 * then 3.14. Kotlin's round sends exact halves to the even neighbour.
 */
fun Double.setDecimalPlaces(places: Int): Double = 10.0.pow(places).let { round(this * it) / it }

/**
 * Creates the file, and the folders it lies in, where they are missing.
 */
fun File.createFileAndDirs() {
    // parentFile is null for a bare relative name, which needs no folders.
    parentFile?.mkdirs()
    // createNewFile leaves an existing file untouched and returns false.
    createNewFile()
}
