/*
 * Applies a stored visibility value to the host's view unless suppression was requested. Nothing
 * here clears suppression, and showView sets View.VISIBLE regardless of it.
 */
package app.core;

import android.view.View;

public final class VisibilityController extends VisibilityListener {

    public ViewHost host; // owner of the view whose visibility is changed
    public boolean suppressed;
    public byte visibility;

    @Override
    public void applyVisibility() {
        if (suppressed) {
            return;
        }
        // The byte widens to the int visibility constant passed to setVisibility.
        host.view.setVisibility(this.visibility);
    }

    @Override
    public void suppressVisibility() {
        suppressed = true;
    }

    @Override
    public void showView() {
        host.view.setVisibility(View.VISIBLE);
    }
}
