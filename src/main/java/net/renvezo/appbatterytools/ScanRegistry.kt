/*
 * Holds an insertion-ordered map from key to request plus an active flag, capped at `capacity`
 * entries. Callers must check `contains` and `canAdd` first, because `add` throws on a duplicate
 * key or a full registry.
 */
package net.renvezo.appbatterytools

/**
 * Bounded scanner-callback ownership for a generic request type.
 */
internal class ScanRegistry<K, V>(private val capacity: Int = 32) {
    data class Entry<V>(val request: V, var active: Boolean)

    private val entries = LinkedHashMap<K, Entry<V>>()

    fun contains(key: K) = entries.containsKey(key)

    fun isCurrent(key: K, request: V, active: Boolean) =
        entries[key]?.let { it.request === request && it.active == active } == true

    fun canAdd() = entries.size < capacity

    fun add(key: K, value: V, active: Boolean) {
        check(!entries.containsKey(key) && canAdd())
        entries[key] = Entry(value, active)
    }

    fun remove(key: K) = entries.remove(key)

    /**
     * Flips each entry whose flag differs, in insertion order, and returns only those. Repeating
     * the call with the same value returns empty.
     */
    fun transition(connected: Boolean): List<Pair<K, V>> =
        entries.mapNotNull { (key, entry) ->
            if (entry.active == connected) {
                null
            } else {
                entry.active = connected
                key to entry.request
            }
        }

    fun clear() = entries.clear()

    val size: Int
        get() = entries.size
}
