package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.async

/**
 * The work that the async helpers run and hand back.
 */
class CoroutineConsumer<T>(val task: () -> T)
