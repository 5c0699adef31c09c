/*
 * Small collection helpers for concurrent maps and lookups that ignore case.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension

import java.util.concurrent.ConcurrentHashMap

/**
 * ConcurrentHashMap rejects null keys and values, hence the non-null bounds.
 */
fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

fun Iterable<String>.containsIgnoreCase(text: String): Boolean = any { it.equals(text, ignoreCase = true) }

/**
 * Tries the exact key first, then the first entry whose key matches ignoring case. With keys
 * "Alpha" and "ALPHA", a lookup for "alpha" returns whichever comes first in iteration order.
 */
fun <V> Map<String, V>.getIgnoreCase(key: String): V? =
    this[key] ?: entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
