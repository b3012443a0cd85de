/*
 * asList returns the shared empty list when there are no arguments and otherwise a fixed-size list
 * backed by the argument array; throwIndexOverflow always throws.
 */
package app.core;

import java.util.Arrays;
import java.util.List;

public abstract class FixedSizeLists extends ThemeColors {

    public static List asList(Object... objArr) {
        return objArr.length > 0 ? Arrays.asList(objArr) : EmptyList.INSTANCE;
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
