/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.BaseDataList, written for this project: a
 * list of query results with single(), single(predicate) and singleOrNull(), failing with Kotlin's
 * messages.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

public final class BaseDataList<T> extends ArrayList<T> {
    public BaseDataList() {
    }

    public BaseDataList(Collection<? extends T> items) {
        super(items);
    }

    public T single() {
        if (isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        if (size() > 1) {
            throw new IllegalArgumentException("List has more than one element.");
        }
        return get(0);
    }

    /** The only item the predicate accepts; the predicate returns a Boolean. */
    public T single(Function1<? super T, ?> predicate) {
        T found = null;
        boolean seen = false;
        for (T item : this) {
            if (Boolean.TRUE.equals(predicate.invoke(item))) {
                if (seen) {
                    throw new IllegalArgumentException("Collection contains more than one matching element.");
                }
                seen = true;
                found = item;
            }
        }
        if (!seen) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        return found;
    }

    public T singleOrNull() {
        return size() == 1 ? get(0) : null;
    }
}
