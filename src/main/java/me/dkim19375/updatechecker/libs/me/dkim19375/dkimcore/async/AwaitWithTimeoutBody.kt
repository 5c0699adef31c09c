/*
 * Resumes a suspended coroutine with the receiver's task result, waited on for at most the given
 * timeout; a timeout or any other error resumes it exceptionally.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.getResult

internal fun awaitWithTimeoutBody(
    cont: Continuation<*>,
    receiver: CoroutineConsumer<Any?>,
    timeout: Long,
    unit: TimeUnit,
) {
    try {
        // The result is typed Any?, so the star-typed continuation is cast before it is resumed
        // with it.
        val result: Any? = FutureTask<Any?> { receiver.task() }.getResult(timeout, unit).getOrThrow()
        (cont as Continuation<Any?>).resume(result)
    } catch (error: Throwable) {
        (cont as Continuation<Any?>).resumeWithException(error)
    }
}
