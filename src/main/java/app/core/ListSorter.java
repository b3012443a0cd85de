/*
 * Sorts a list in place with a comparator, skipping the sort call for lists of zero or one
 * element.
 */
package app.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListSorter extends BaseUtils {
    public static void sortList(List list, Comparator comparator) {
        if (list.size() > 1) {
            Collections.sort(list, comparator);
        }
    }
}
