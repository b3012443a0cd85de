/*
 * Permits release only if all four conditions hold; a null destroyWithHost or attached blocks it.
 */
package net.renvezo.appbatterytools

internal object EngineShutdownPolicy {
    fun mayRelease(
        destroyWithHost: Boolean?,
        completed: Boolean,
        attached: Boolean?,
        sameLock: Boolean,
    ): Boolean =
        destroyWithHost == true &&
            completed &&
            attached == false &&
            sameLock
}
