/*
 * Completes the CompletableFuture with the receiver's task result, or exceptionally with any
 * Throwable the task throws.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.CompletableFuture

internal fun <T> submitTask(future: CompletableFuture<T>, receiver: CoroutineConsumer<T>) {
    try {
        future.complete(receiver.task())
    } catch (error: Throwable) {
        future.completeExceptionally(error)
    }
}
