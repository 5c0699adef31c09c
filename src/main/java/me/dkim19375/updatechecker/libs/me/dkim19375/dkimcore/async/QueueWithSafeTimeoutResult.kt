/*
 * Waits up to the timeout for a FutureTask's value and passes it to success, or passes any error
 * to failure; a timeout does not count as an error here.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getResult

internal fun queueWithSafeTimeoutResult(
    success: (Any?) -> Unit,
    future: FutureTask<*>,
    timeout: Long,
    unit: TimeUnit,
    failure: (Throwable) -> Unit,
) {
    try {
        val result = future.getResult(timeout, unit).getOrThrow()
        success(result)
    } catch (error: Throwable) {
        // A timeout is reported as a null success instead of a failure
        if (error is TimeoutException) {
            success(null)
            // Returning keeps a timeout from also reaching failure.
            return
        }
        failure(error)
    }
}
