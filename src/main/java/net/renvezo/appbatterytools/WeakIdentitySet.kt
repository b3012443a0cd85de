/*
 * Tracks objects by identity without keeping them alive. add wraps each value in a weak Key
 * registered with a queue, and first drains that queue so that keys whose referents were collected
 * leave the set. It returns false when the same instance is already present.
 */
package net.renvezo.appbatterytools

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

internal class WeakIdentitySet {
    private val queue = ReferenceQueue<Any>()
    private val keys = HashSet<Key>()

    @Synchronized
    fun add(value: Any): Boolean {
        while (true) {
            val reference = queue.poll() ?: break
            keys.remove(reference)
        }
        return keys.add(Key(value, queue))
    }

    private class Key(value: Any, queue: ReferenceQueue<Any>? = null) :
        WeakReference<Any>(value, queue) {
        private val hash = System.identityHashCode(value)

        override fun hashCode() = hash

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            val current = get() ?: return false
            return other is Key && current === other.get()
        }
    }
}
