/*
 * An input filter that runs inserted text through EventBus emoji processing when loading is
 * finished. In edit mode the text passes through untouched.
 */
package app.core;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;

public final class EmojiInputFilter implements InputFilter {

    public FilterInitCallback delayedWatcher;

    public TextView textView;

    @Override
    public final CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
        TextView textView = this.textView;
        if (textView.isInEditMode()) {
            return charSequence;
        }
        int loadState = EventBus.peek().getLoadState();
        if (loadState != 0) {
            if (loadState == 1) {
                // Skips processing when the view's own text is inserted whole into an empty
                // destination.
                if (i4 == 0 && i3 == 0 && spanned.length() == 0 && charSequence == textView.getText()) {
                    return charSequence;
                }
                if (charSequence != null) {
                    if (i != 0 || i2 != charSequence.length()) {
                        // Only the inserted range [i, i2) is processed, so the returned sequence
                        // replaces exactly that range.
                        charSequence = charSequence.subSequence(i, i2);
                    }
                    return EventBus.peek().process(charSequence, 0, charSequence.length());
                }
                return charSequence;
            }
            if (loadState != 3) {
                return charSequence;
            }
        }
        EventBus eventBus = EventBus.peek();
        FilterInitCallback callback = this.delayedWatcher;
        if (callback == null) {
            FilterInitCallback newCallback = new FilterInitCallback();
            // Weak references mean the registered callback does not keep the view or the filter
            // reachable.
            newCallback.textViewRef = new WeakReference(textView);
            newCallback.filterRef = new WeakReference(this);
            VarHandle.storeStoreFence();
            this.delayedWatcher = newCallback;
            callback = newCallback;
        }
        eventBus.registerInitCallback(callback);
        return charSequence;
    }
}
