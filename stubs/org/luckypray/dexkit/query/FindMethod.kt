/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.FindMethod, written for this project; only the
 * matcher the module sets (matcher(MethodMatcher) from Java, the matcher { } builder from Kotlin).
 * Kotlin because the builder takes a lambda with receiver.
 */
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.MethodMatcher

class FindMethod {
    var matcher: MethodMatcher? = null
        private set

    fun matcher(matcher: MethodMatcher): FindMethod {
        this.matcher = matcher
        return this
    }

    fun matcher(init: MethodMatcher.() -> Unit): FindMethod {
        matcher = MethodMatcher().apply(init)
        return this
    }
}
