/*
 * Waits up to the timeout for a FutureTask's value and passes it to success; a timeout or any
 * other error goes to failure.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getResult

internal fun queueWithTimeoutResult(
    success: (Any?) -> Unit,
    future: FutureTask<*>,
    timeout: Long,
    unit: TimeUnit,
    failure: (Throwable) -> Unit,
) {
    try {
        val result = future.getResult(timeout, unit).getOrThrow()
        // If success itself throws, failure also receives that error.
        success(result)
    } catch (error: Throwable) {
        failure(error)
    }
}
