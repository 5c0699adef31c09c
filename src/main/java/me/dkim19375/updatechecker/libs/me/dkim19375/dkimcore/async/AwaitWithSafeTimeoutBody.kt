/*
 * Resumes a suspended coroutine with the receiver's task result, waited on for at most the given
 * timeout; a timeout resumes it with null, and any other error resumes it exceptionally.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getResult

internal fun awaitWithSafeTimeoutBody(
    cont: Continuation<*>,
    receiver: CoroutineConsumer<Any?>,
    timeout: Long,
    unit: TimeUnit,
) {
    try {
        val result: Any? = FutureTask<Any?> { receiver.task() }.getResult(timeout, unit).getOrThrow()
        (cont as Continuation<Any?>).resume(result)
    } catch (error: Throwable) {
        // A timeout resumes with null instead of failing
        if (error is TimeoutException) {
            (cont as Continuation<Any?>).resume(null)
            // Returning keeps a timeout from also reaching resumeWithException below, which would
            // resume the continuation a second time.
            return
        }
        (cont as Continuation<Any?>).resumeWithException(error)
    }
}
