/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.matchers.MethodMatcher, written for this
 * project; only the conditions the module's queries set: the strings the method body uses
 * (usingStrings, each matched by "contains" as in DexKit), the exact parameter type names and the
 * return type name.
 */
package org.luckypray.dexkit.query.matchers;

import java.util.Arrays;
import java.util.List;

import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.base.StringMatcher;
import org.luckypray.dexkit.result.MethodData;

public final class MethodMatcher {
    private List<StringMatcher> usingStrings;
    private List<String> paramTypes;
    private String returnType;

    public MethodMatcher usingStrings(String... strings) {
        return usingStrings(Arrays.asList(strings));
    }

    public MethodMatcher usingStrings(List<String> strings) {
        usingStrings = strings.stream().map(s -> new StringMatcher(s, StringMatchType.Contains)).toList();
        return this;
    }

    public MethodMatcher paramTypes(String... typeNames) {
        paramTypes = List.of(typeNames);
        return this;
    }

    public MethodMatcher returnType(String typeName) {
        returnType = typeName;
        return this;
    }

    /** True when the method meets every condition set. */
    public boolean matches(MethodData method) {
        if (paramTypes != null && !paramTypes.equals(method.getParamTypeNames())) {
            return false;
        }
        if (returnType != null && !returnType.equals(method.getReturnTypeName())) {
            return false;
        }
        if (usingStrings != null) {
            List<String> used = method.getUsingStrings();
            for (StringMatcher matcher : usingStrings) {
                if (used.stream().noneMatch(matcher::matches)) {
                    return false;
                }
            }
        }
        return true;
    }
}
