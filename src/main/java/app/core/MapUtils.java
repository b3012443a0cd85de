/*
 * Map helpers of the provider and its discoveries.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapUtils {
    private MapUtils() {
    }

    /** A HashMap capacity that holds size entries without rehashing. */
    public static int capacityFor(int size) {
        return size < 3 ? size + 1 : (int) (size / 0.75f + 1.0f);
    }

    public static Object getValue(Map map, Object key) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    /** An insertion-ordered map of the pairs; a later pair with the same key wins. */
    public static Map mapOf(ValuePair[] pairs) {
        Map map = new LinkedHashMap(capacityFor(pairs.length));
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
