/*
 * Property delegates backed by an AtomicReference, where each call creates a delegate that owns
 * its own reference.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension

import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose reads and writes go through an [AtomicReference], so that every thread sees the
 * last value written.
 */
fun <T> atomicReference(initial: T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private val reference = AtomicReference(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = reference.set(value)
}

/**
 * Only single reads and writes are atomic. A += on such a property is a separate get and set.
 */
fun atomicInteger(initial: Int = 0): ReadWriteProperty<Any?, Int> = atomicReference(initial)
