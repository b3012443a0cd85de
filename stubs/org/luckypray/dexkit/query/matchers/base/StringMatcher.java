/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.matchers.base.StringMatcher, written for this
 * project; only the constructor and the test the queries apply to a string.
 */
package org.luckypray.dexkit.query.matchers.base;

import org.luckypray.dexkit.query.enums.StringMatchType;

public final class StringMatcher {
    private final String value;
    private final StringMatchType matchType;

    public StringMatcher(String value, StringMatchType matchType) {
        this.value = value;
        this.matchType = matchType;
    }

    public boolean matches(String text) {
        return matchType == StringMatchType.Equals ? value.equals(text) : text.contains(value);
    }
}
