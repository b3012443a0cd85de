/*
 * Parses decimal text into a boxed Integer or Long, returning null instead of throwing on empty,
 * malformed or out-of-range input. Both methods build the value as a negative number, so the most
 * negative value fits, then flip the sign at the end. Character.digit also accepts non-ASCII
 * Unicode decimal digits.
 */
package app.core;

import kotlin.text.CharsKt;

public abstract class NumberParser {

    public static Integer parseInt(String text) {
        CharsKt.checkRadix(10);
        int len = text.length();
        if (len == 0) return null;
        boolean negative = false;
        // Positive results may reach -MAX_VALUE, which is negated to MAX_VALUE at the end; a
        // leading minus widens the bound to MIN_VALUE.
        int limit = -Integer.MAX_VALUE;
        int i = 0;
        char first = text.charAt(0);
        // Any first character below '0' must be a sign. A lone sign, or any other such character,
        // yields null.
        if (first < '0') {
            if (len == 1) return null;
            if (first == '-') { negative = true; limit = Integer.MIN_VALUE; i = 1; }
            else if (first == '+') { i = 1; } else return null;
        }
        int result = 0;
        // starts at the bound for the largest radix and is tightened to limit / 10 on first need
        int multmin = -Integer.MAX_VALUE / 36;
        while (i < len) {
            int digit = Character.digit(text.charAt(i), 10);
            if (digit < 0) return null;
            // Before multiplying, result must not be below limit / 10, or result * 10 would
            // overflow. The first time result drops below the loose starting bound, the bound is
            // tightened; a second time returns null.
            if (result < multmin) {
                if (multmin == -Integer.MAX_VALUE / 36) { multmin = limit / 10; if (result < multmin) return null; }
                else return null;
            }
            result *= 10;
            // The check against limit + digit comes before the subtraction, so the subtraction
            // cannot pass the bound. For "2147483648", result is -2147483640 before the last
            // digit, and limit + 8 is -2147483639, so it returns null. For "-2147483648", limit +
            // 8 is -2147483640, which passes, giving MIN_VALUE.
            if (result < limit + digit) return null;
            result -= digit;
            i++;
        }
        return negative ? result : -result;
    }

    public static Long parseLong(String text) {
        CharsKt.checkRadix(10);
        int len = text.length();
        if (len == 0) return null;
        boolean negative = false;
        long limit = -Long.MAX_VALUE;
        int i = 0;
        char first = text.charAt(0);
        if (first < '0') {
            if (len == 1) return null;
            if (first == '-') { negative = true; limit = Long.MIN_VALUE; i = 1; }
            else if (first == '+') { i = 1; } else return null;
        }
        long result = 0;
        // starts at the bound for the largest radix and is tightened to limit / 10 on first need
        long multmin = -Long.MAX_VALUE / 36;
        while (i < len) {
            int digit = Character.digit(text.charAt(i), 10);
            if (digit < 0) return null;
            if (result < multmin) {
                if (multmin == -Long.MAX_VALUE / 36) { multmin = limit / 10; if (result < multmin) return null; }
                else return null;
            }
            result *= 10;
            if (result < limit + digit) return null;
            result -= digit;
            i++;
        }
        return negative ? result : -result;
    }
}
