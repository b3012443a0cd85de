/*
 * Forwards the before- and after-change text callbacks to the object returned by listener.state()
 * and ignores onTextChanged. listener must be set before the watcher is attached, or the first
 * callback throws NullPointerException.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
    public EditorListener listener;

    @Override  // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        this.listener.state().onAfterChange();
    }

    @Override  // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        this.listener.state().onBeforeChange();
    }

    @Override  // android.text.TextWatcher
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
