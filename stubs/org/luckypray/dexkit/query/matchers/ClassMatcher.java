/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.matchers.ClassMatcher, written for this project;
 * only the conditions the module's queries set: the class name, the direct superclass and the
 * strings the class's methods use (usingStrings, each matched by "contains" as in DexKit).
 */
package org.luckypray.dexkit.query.matchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.base.StringMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

public final class ClassMatcher {
    private StringMatcher classNameMatcher;
    private ClassMatcher superClassMatcher;
    private List<StringMatcher> usingStrings;

    public ClassMatcher usingStrings(String... strings) {
        return usingStrings(Arrays.asList(strings));
    }

    public ClassMatcher usingStrings(List<String> strings) {
        usingStrings = strings.stream().map(s -> new StringMatcher(s, StringMatchType.Contains)).toList();
        return this;
    }

    public ClassMatcher superClass(String className) {
        ClassMatcher superMatcher = new ClassMatcher();
        superMatcher.classNameMatcher = new StringMatcher(className, StringMatchType.Equals);
        superClassMatcher = superMatcher;
        return this;
    }

    /** True when the class meets every condition set. */
    public boolean matches(ClassData data) {
        if (classNameMatcher != null && !classNameMatcher.matches(data.getName())) {
            return false;
        }
        if (superClassMatcher != null) {
            ClassData superClass = data.getSuperClass();
            if (superClass == null || !superClassMatcher.matches(superClass)) {
                return false;
            }
        }
        if (usingStrings != null) {
            List<String> used = new ArrayList<>();
            for (MethodData method : data.getMethods()) {
                used.addAll(method.getUsingStrings());
            }
            for (StringMatcher matcher : usingStrings) {
                if (used.stream().noneMatch(matcher::matches)) {
                    return false;
                }
            }
        }
        return true;
    }
}
