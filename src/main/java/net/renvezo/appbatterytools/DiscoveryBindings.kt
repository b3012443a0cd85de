/*
 * Rejects discovery bindings whose names clash with option keys or reserved names; otherwise it
 * returns the same map.
 */
package net.renvezo.appbatterytools

internal object DiscoveryBindings {
    private val reserved =
        setOf(
            "ready",
            "discovery",
            "searches",
            "hostState",
            "error",
            "released",
            "updated",
        )

    fun checked(
        bindings: Map<String, String>,
        optionKeys: Set<String>,
    ): Map<String, String> {
        for (name in bindings.keys) {
            // The first clash throws IllegalArgumentException; an empty map passes.
            require(name !in optionKeys && name !in reserved) { "Discovery binding collides with configuration" }
        }
        return bindings
    }
}
