/*
 * Runs the FutureTask's task synchronously on the calling thread.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

import java.util.concurrent.FutureTask

internal fun queueWithSafeTimeoutRun(future: FutureTask<*>) {
    future.run()
}
