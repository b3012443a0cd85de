/*
 * Memoizes results per key under the instance lock, keeping at most capacity entries by
 * least-recent-use eviction.
 */
package net.renvezo.appbatterytools

internal class BoundedMemo<K, V>(private val capacity: Int = 32) {
    init {
        require(capacity > 0)
    }

    private val values = LinkedHashMap<K, V>(capacity, 0.75f, true)

    @Synchronized
    fun getOrCompute(key: K, compute: () -> V): V {
        if (values.containsKey(key)) return values.getValue(key)
        return compute().also { value ->
            values[key] = value
            // The map is access-ordered, so the first key is the least recently used: with
            // capacity 2, keys a,b, reading a then adding c evicts b.
            if (values.size > capacity) values.remove(values.keys.first())
        }
    }

    @Synchronized
    fun invalidate(value: V) {
        values.entries.removeIf { it.value === value }
    }

    val size: Int
        get() = synchronized(this) { values.size }
}
