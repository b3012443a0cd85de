/*
 * Runs once the activity's context is available. It prepares the owner's AppCompat delegate, calls
 * a on the saved-state registry with the "androidx:appcompat" key, then calls d on the delegate.
 */
package app.core;

import androidx.activity.ComponentActivity;

public final class AppCompatLifecycleObserver implements ContextAvailableListener {
    public DelegateHolder owner;

    @Override // app.core.ContextAvailableListener
    public final void onContextAvailable(ComponentActivity componentActivity) {
        DelegateHolder delegateHolder = this.owner;
        AppCompatDelegate delegate = delegateHolder.getDelegate();
        delegate.a();
        delegateHolder.getSavedStateRegistry().a("androidx:appcompat");
        delegate.d();
    }
}
