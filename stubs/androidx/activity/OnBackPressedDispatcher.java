/*
 * Stand-in for androidx.activity.OnBackPressedDispatcher, written for this project; only the
 * members the app calls. A back press goes to the newest enabled callback whose owner activity is
 * started; with none, the fallback runs (the activity's default back handling). Callbacks of a
 * destroyed owner are dropped.
 */
package androidx.activity;

import java.util.ArrayList;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    private static final class Entry {
        final ComponentActivity owner;
        final OnBackPressedCallback callback;

        Entry(ComponentActivity owner, OnBackPressedCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }
    }

    private final Runnable fallback;
    private final ArrayList<Entry> entries = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Adds the callback for as long as the owner lives; it only receives presses while started. */
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        if (owner.isDestroyed()) {
            return;
        }
        entries.add(new Entry(owner, callback));
    }

    public boolean hasEnabledCallbacks() {
        prune();
        for (Entry entry : entries) {
            if (entry.owner.started && entry.callback.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void onBackPressed() {
        prune();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.owner.started && entry.callback.isEnabled()) {
                entry.callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) {
            fallback.run();
        }
    }

    private void prune() {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (it.next().owner.isDestroyed()) {
                it.remove();
            }
        }
    }
}
