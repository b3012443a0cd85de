/*
 * Runnable whose action byte selects a step on the HookInstaller in state, which must be set
 * before run. Action 0 performs the trim sequence and then applies the installer's config; action
 * 1 reschedules the installer's postRunnable 4000 ms out; action 2 clears windowShown and
 * reschedules it unless windowHidden is set; any other value sets windowShown and cancels it.
 * Actions 0 and 1 do nothing while either flag is set.
 */
package app.core;

import android.os.Handler;

import java.lang.reflect.Method;

import net.renvezo.appbatterytools.NativeHeapPurge;

public final class HeapPurgeTask implements Runnable {
    public final byte action;
    public HookInstaller state;

    public HeapPurgeTask(byte action) {
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte action = this.action;
        HookInstaller hookInstaller = this.state;
        switch (action) {
            case 0:
                boolean hidden = hookInstaller.windowHidden;
                HookErrorHandler hookErrorHandler = hookInstaller.helper;
                if (hidden || hookInstaller.windowShown) {
                    return;
                }
                try {
                    // With no visible windows the full trim runs; otherwise only hardware caches
                    // are trimmed, and a failure there goes to CompatHelper.toFailure instead of
                    // aborting the remaining steps.
                    if (!MemoryTrimHelper.hasVisibleWindows()) {
                        MemoryTrimHelper.trimAllMemory();
                    } else {
                        try {
                            MemoryTrimHelper.trimHardwareCaches();
                        } catch (Throwable trimError) {
                            CompatHelper.toFailure(trimError);
                        }
                    }
                    Method method = hookInstaller.trimSingletonMethod;
                    // Both reflective methods are optional: the static accessor is called with no
                    // arguments, and only a non-null result receives the no-argument trim call.
                    Object instance = method != null ? method.invoke(null, new Object[0]) : null;
                    if (instance != null) {
                        Method trimMethod = hookInstaller.trimBackgroundMethod;
                        if (trimMethod != null) {
                            trimMethod.invoke(instance, new Object[0]);
                        }
                    }
                    try {
                        NativeHeapPurge.purgeNativeHeap();
                    } catch (Throwable purgeError) {
                        CompatHelper.toFailure(purgeError);
                    }
                    hookInstaller.config.produce();
                    return;
                } catch (Exception e) {
                    hookErrorHandler.log("error", e, null);
                    return;
                } catch (LinkageError linkageError) {
                    hookErrorHandler.log("error", linkageError, null);
                    return;
                }
            case 1:
                boolean windowHidden = hookInstaller.windowHidden;
                HeapPurgeTask heapPurgeTask = hookInstaller.postRunnable;
                Handler handler = hookInstaller.mainHandler;
                if (windowHidden || hookInstaller.windowShown) {
                    return;
                }
                // Removing before posting keeps one pending copy, so repeated calls push the
                // deadline out instead of stacking runs.
                handler.removeCallbacks(heapPurgeTask);
                handler.postDelayed(heapPurgeTask, 4000L);
                return;
            case 2:
                hookInstaller.windowShown = false;
                Handler mainHandler = hookInstaller.mainHandler;
                HeapPurgeTask postRunnable = hookInstaller.postRunnable;
                mainHandler.removeCallbacks(postRunnable);
                if (hookInstaller.windowHidden) {
                    return;
                }
                mainHandler.postDelayed(postRunnable, 4000L);
                return;
            default:
                hookInstaller.windowShown = true;
                hookInstaller.mainHandler.removeCallbacks(hookInstaller.postRunnable);
                return;
        }
    }
}
