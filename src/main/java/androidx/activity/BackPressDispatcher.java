/*
 * Chooses who handles a back press and keeps the platform back callback registered only while it
 * is needed. Callbacks sit in the deque onBackPressedCallbacks. updateEnabledCallbacks recomputes
 * whether any of them is started and, when that changes, updateBackInvokedCallbackState registers
 * or unregisters the OnBackInvokedCallback onBackInvokedCallback with the dispatcher
 * invokedDispatcher. On a back press, onBackPressed hands it to the newest started callback, or to
 * the fallback runnable fallbackOnBackPressed when none is started. addCallback ties a callback to
 * a lifecycle and gives it a reference back to updateEnabledCallbacks.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.lang.invoke.VarHandle;
import java.util.Iterator;
import java.util.ListIterator;

import app.core.LifecycleState;
import app.core.ActionCallback;
import app.core.LifecycleProvider;
import app.core.ListenerRegistry;
import app.core.CallbackDeque;
import app.core.BackEventHandler;
import app.core.BackActionHandler;
import app.core.BackDispatcherCompat;
import app.core.BackCallbackFactory;
import app.core.CallbackReference;

public final class BackPressDispatcher {
    public final CallbackDeque onBackPressedCallbacks;
    public ListenerRegistry inProgressCallback;
    public boolean hasEnabledCallbacks;
    public final OnBackInvokedCallback onBackInvokedCallback;
    public OnBackInvokedDispatcher invokedDispatcher;
    public final Runnable fallbackOnBackPressed;
    public boolean backInvokedCallbackRegistered;

    /**
     * The four handlers share this dispatcher and differ only by their byte tag; the factory
     * combines them into the single platform callback onBackInvokedCallback.
     */
    public BackPressDispatcher(Runnable runnable) {
        fallbackOnBackPressed = runnable;
        onBackPressedCallbacks = new CallbackDeque();
        BackEventHandler firstEventHandler = new BackEventHandler((byte) 0);
        firstEventHandler.dispatcher = this;
        VarHandle.storeStoreFence();
        BackEventHandler secondEventHandler = new BackEventHandler((byte) 1);
        secondEventHandler.dispatcher = this;
        VarHandle.storeStoreFence();
        BackActionHandler firstActionHandler = new BackActionHandler((byte) 0);
        firstActionHandler.dispatcher = this;
        VarHandle.storeStoreFence();
        BackActionHandler secondActionHandler = new BackActionHandler((byte) 1);
        secondActionHandler.dispatcher = this;
        VarHandle.storeStoreFence();
        this.onBackInvokedCallback = BackCallbackFactory.INSTANCE.create(firstEventHandler, secondEventHandler, firstActionHandler, secondActionHandler);
    }

    public final void addCallback(LifecycleProvider owner, ListenerRegistry onBackPressedCallback) {
        ActionCallback lifecycle = owner.getLifecycle();
        // When the lifecycle reads as DESTROYED, nothing is attached and nothing is recounted.
        if (((androidx.lifecycle.a) lifecycle).b == LifecycleState.DESTROYED) {
            return;
        }
        OnBackPressedDispatcher$LifecycleOnBackPressedCancellable lifecycleOnBackPressedCancellable = new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable();
        lifecycleOnBackPressedCancellable.dispatcher = this;
        lifecycleOnBackPressedCancellable.lifecycle = lifecycle;
        lifecycleOnBackPressedCancellable.onBackPressedCallback = onBackPressedCallback;
        lifecycle.addObserver(lifecycleOnBackPressedCancellable);
        VarHandle.storeStoreFence();
        onBackPressedCallback.listeners.add(lifecycleOnBackPressedCancellable);
        // Recounts right away, and only afterwards installs the reference the callback uses to
        // request later recounts.
        updateEnabledCallbacks();
        onBackPressedCallback.listener = new CallbackReference(this, BackPressDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", (byte) 13);
    }

    public final void onBackPressed() {
        CallbackDeque callbacks = this.onBackPressedCallbacks;
        ListenerRegistry onBackPressedCallback = null;
        // Walks from the tail, so the most recently added started callback wins; with [A started,
        // B stopped, C started], C is dispatched and A is never reached.
        ListIterator listIterator = callbacks.listIterator(callbacks.getSize());
        while (true) {
            if (!listIterator.hasPrevious()) {
                break;
            }
            Object candidate = listIterator.previous();
            if (((ListenerRegistry) candidate).started) {
                onBackPressedCallback = (ListenerRegistry) candidate;
                break;
            }
        }
        // inProgressCallback is cleared before dispatching, whichever handler then runs.
        this.inProgressCallback = null;
        if (onBackPressedCallback != null) {
            onBackPressedCallback.dispatch();
        } else {
            this.fallbackOnBackPressed.run();
        }
    }

    public final void updateBackInvokedCallbackState(boolean enabled) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.invokedDispatcher;
        // Nothing happens until both the dispatcher and the callback exist;
        // backInvokedCallbackRegistered records whether the callback is currently registered.
        if (onBackInvokedDispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.onBackInvokedCallback;
            if (onBackInvokedCallback != null) {
                // Registers only on a false-to-true change and unregisters only on a true-to-false
                // change; asking for the current state again returns without a call, so the
                // callback is never registered twice.
                if (enabled && !this.backInvokedCallbackRegistered) {
                    BackDispatcherCompat.INSTANCE.register(onBackInvokedDispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = true;
                } else {
                    if (enabled || !this.backInvokedCallbackRegistered) {
                        return;
                    }
                    BackDispatcherCompat.INSTANCE.unregister(onBackInvokedDispatcher, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = false;
                }
            }
        }
    }

    public final void updateEnabledCallbacks() {
        boolean previous = this.hasEnabledCallbacks;
        CallbackDeque callbacks = this.onBackPressedCallbacks;
        boolean hasEnabled = false;
        if (!callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                if (((ListenerRegistry) it.next()).started) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.hasEnabledCallbacks = hasEnabled;
        // updateBackInvokedCallbackState is called only when the any-started result flips, for example from false to true when
        // the first callback starts, so repeated recounts in a steady state make no platform
        // calls.
        if (hasEnabled != previous) {
            updateBackInvokedCallbackState(hasEnabled);
        }
    }
}
