/*
 * Stand-in for DexKit's org.luckypray.dexkit.wrap.DexClass, written for this project; only the
 * class name the module reads (typeName), plus the conversions between dex type descriptors
 * ("Lpkg/Outer$Inner;", "[I") and Java type names ("pkg.Outer$Inner", "int[]") that the other
 * stand-in classes share.
 */
package org.luckypray.dexkit.wrap;

import java.util.ArrayList;
import java.util.Map;

public final class DexClass {
    private static final Map<Character, String> PRIMITIVES = Map.of('V', "void", 'Z', "boolean",
            'B', "byte", 'C', "char", 'S', "short", 'I', "int", 'J', "long", 'F', "float", 'D', "double");

    /** Java type name of the class. */
    private final String typeName;

    public DexClass(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /** "Lpkg/Cls;" gives "pkg.Cls", "[[J" gives "long[][]". */
    public static String typeName(String descriptor) {
        int dims = 0;
        while (dims < descriptor.length() && descriptor.charAt(dims) == '[') {
            dims++;
        }
        String rest = descriptor.substring(dims);
        String base;
        if (rest.length() > 2 && rest.startsWith("L") && rest.endsWith(";")) {
            base = rest.substring(1, rest.length() - 1).replace('/', '.');
        } else if (rest.length() == 1 && PRIMITIVES.containsKey(rest.charAt(0))) {
            base = PRIMITIVES.get(rest.charAt(0));
        } else {
            throw new IllegalArgumentException("Bad type descriptor: " + descriptor);
        }
        return base + "[]".repeat(dims);
    }

    /** Splits a run of descriptors such as "ILjava/lang/String;[J" into type names. */
    public static ArrayList<String> typeNames(String descriptors) {
        ArrayList<String> names = new ArrayList<>();
        int start = 0;
        while (start < descriptors.length()) {
            int end = start;
            while (end < descriptors.length() - 1 && descriptors.charAt(end) == '[') {
                end++;
            }
            end = descriptors.charAt(end) == 'L' ? descriptors.indexOf(';', end) + 1 : end + 1;
            if (end <= start) {
                throw new IllegalArgumentException("Bad type descriptors: " + descriptors);
            }
            names.add(typeName(descriptors.substring(start, end)));
            start = end;
        }
        return names;
    }

    /** Loads the class named by a Java type name through the loader; arrays of any type too. */
    static Class<?> load(String typeName, ClassLoader loader) throws ClassNotFoundException {
        if (!typeName.endsWith("[]")) {
            return Class.forName(typeName, false, loader);
        }
        // An array class is loaded by its JVM name, e.g. "[[I" or "[Lpkg.Cls;".
        StringBuilder name = new StringBuilder();
        String base = typeName;
        while (base.endsWith("[]")) {
            base = base.substring(0, base.length() - 2);
            name.append('[');
        }
        String code = "L" + base + ";";
        for (Map.Entry<Character, String> primitive : PRIMITIVES.entrySet()) {
            if (primitive.getValue().equals(base)) {
                code = String.valueOf(primitive.getKey());
            }
        }
        return Class.forName(name.append(code).toString(), false, loader);
    }
}
