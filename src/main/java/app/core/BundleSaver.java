/*
 * Builds a Bundle when saved state is requested. Kind 0 casts source to DelegateHolder, calls
 * getDelegate and returns an empty Bundle; any other kind stores source, a LinkedHashSet, under
 * "classes_to_restore".
 */
package app.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class BundleSaver implements SavedStateProvider {
    public Object source;
    public final byte kind;

    public BundleSaver(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Bundle saveState() {
        if (kind == 0) {
            Bundle result = new Bundle();
            ((DelegateHolder) source).getDelegate();
            return result;
        }
        Bundle result = new Bundle();
        // The set is copied into an ArrayList because putStringArrayList takes a list, and the
        // LinkedHashSet's insertion order carries over.
        result.putStringArrayList("classes_to_restore", new ArrayList(
                (LinkedHashSet) source));
        return result;
    }
}
