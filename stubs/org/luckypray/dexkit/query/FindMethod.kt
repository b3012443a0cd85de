/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.FindMethod, written for this project; only the
 * matcher the module sets (field a from Java, the matcher { } builder from Kotlin). Kotlin
 * because the builder takes a lambda with receiver.
 */
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.MethodMatcher

class FindMethod {
    @JvmField
    var a: MethodMatcher? = null

    fun matcher(init: MethodMatcher.() -> Unit): FindMethod {
        a = MethodMatcher().apply(init)
        return this
    }
}
