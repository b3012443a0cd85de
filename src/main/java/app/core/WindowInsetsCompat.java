/*
 * Wraps platform WindowInsets in a compat object backed by a LayoutPolicy, fills that policy from
 * an attached view when one is given, and compares or hashes instances by their policy alone.
 */
package app.core;

import java.lang.invoke.VarHandle;
import java.util.Objects;

public final class WindowInsetsCompat {
    public static WindowInsetsCompat createFromWindow(android.view.View view, android.view.WindowInsets windowInsets) {
        Objects.requireNonNull(windowInsets);
        WindowInsetsCompat compat = new WindowInsetsCompat();
        LayoutPolicy policy = new InsetsImplBase(compat, windowInsets);
        compat.impl = policy;
        // The fence publishes impl before the compat object is returned and possibly shared.
        VarHandle.storeStoreFence();
        // Only an attached view supplies its window identity, root view and system UI visibility;
        // a null or detached view leaves the policy as constructed.
        if (view != null && view.isAttachedToWindow()) {
            policy.setConfig(WindowIdentity.of(view));
            policy.applyToView(view.getRootView());
            policy.setMode(view.getWindowSystemUiVisibility());
        }
        return compat;
    }

    public static final WindowInsetsCompat EMPTY = InsetsImplBase.EMPTY_IMPL;
    public LayoutPolicy impl;

    public final android.view.WindowInsets toWindowInsets() {
        LayoutPolicy policy = this.impl;
        // Only an InsetsImplWrapper policy carries platform insets; any other policy, including
        // null, yields null.
        if (policy instanceof InsetsImplWrapper) {
            return ((InsetsImplWrapper) policy).insets;
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WindowInsetsCompat)) {
            return false;
        }
        WindowInsetsCompat that = (WindowInsetsCompat) other;
        return Objects.equals(impl, that.impl);
    }

    @Override
    public final int hashCode() {
        LayoutPolicy policy = this.impl;
        // A null impl hashes to 0, which agrees with equals, where Objects.equals treats two null
        // impls as equal.
        if (policy == null) {
            return 0;
        }
        return policy.hashCode();
    }
}
