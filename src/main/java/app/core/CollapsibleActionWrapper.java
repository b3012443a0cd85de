/*
 * Hosts an action view inside a FrameLayout built on that view's context, keeping it typed as
 * CollapsibleActionView.
 */
package app.core;

import android.view.CollapsibleActionView;
import android.view.View;
import android.widget.FrameLayout;

public final class CollapsibleActionWrapper extends FrameLayout implements Proxyable {

    public final CollapsibleActionView actionView;

    public CollapsibleActionWrapper(View actionView) {
        super(actionView.getContext());

        // The cast runs before addView, so a view without that interface fails before being
        // attached.
        this.actionView = (CollapsibleActionView) actionView;

        addView(actionView);
    }
}
