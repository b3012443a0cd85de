/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.FindClass, written for this project; only the
 * matcher the module sets (matcher(ClassMatcher) from Java, the matcher { } builder from Kotlin).
 * Kotlin because the builder takes a lambda with receiver.
 */
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.ClassMatcher

class FindClass {
    var matcher: ClassMatcher? = null
        private set

    fun matcher(matcher: ClassMatcher): FindClass {
        this.matcher = matcher
        return this
    }

    fun matcher(init: ClassMatcher.() -> Unit): FindClass {
        matcher = ClassMatcher().apply(init)
        return this
    }
}
