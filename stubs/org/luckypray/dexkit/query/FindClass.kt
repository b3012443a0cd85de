/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.FindClass, written for this project; only the
 * matcher the module sets (field a from Java, the matcher { } builder from Kotlin). Kotlin
 * because the builder takes a lambda with receiver.
 */
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.ClassMatcher

class FindClass {
    @JvmField
    var a: ClassMatcher? = null

    fun matcher(init: ClassMatcher.() -> Unit): FindClass {
        a = ClassMatcher().apply(init)
        return this
    }
}
