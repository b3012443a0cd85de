/*
 * Runnable whose action byte selects a step on the HookInstaller in installer, which must be set
 * before run. Action 0 performs the trim sequence and then calls the installer's trimCallback;
 * action 1 reschedules the installer's pendingPurge 4000 ms out; action 2 clears windowShown and
 * reschedules it unless stopped is set; any other value sets windowShown and cancels it. Actions 0
 * and 1 do nothing while either flag is set.
 */
package app.core;

import android.os.Handler;

import java.lang.reflect.Method;

import net.renvezo.appbatterytools.NativeHeapPurge;

public final class HeapPurgeTask implements Runnable {
    public final byte action;
    public HookInstaller installer;

    public HeapPurgeTask(byte action) {
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HookInstaller hookInstaller = this.installer;
        switch (this.action) {
            case 0:
                HookErrorHandler hookErrorHandler = hookInstaller.errorHandler;
                if (hookInstaller.stopped || hookInstaller.windowShown) {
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
                    hookInstaller.trimCallback.produce();
                    return;
                } catch (Exception e) {
                    hookErrorHandler.log("error", e, null);
                    return;
                } catch (LinkageError linkageError) {
                    hookErrorHandler.log("error", linkageError, null);
                    return;
                }
            case 1:
                HeapPurgeTask heapPurgeTask = hookInstaller.pendingPurge;
                Handler handler = hookInstaller.mainHandler;
                if (hookInstaller.stopped || hookInstaller.windowShown) {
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
                HeapPurgeTask pendingPurge = hookInstaller.pendingPurge;
                mainHandler.removeCallbacks(pendingPurge);
                if (hookInstaller.stopped) {
                    return;
                }
                mainHandler.postDelayed(pendingPurge, 4000L);
                return;
            default:
                hookInstaller.windowShown = true;
                hookInstaller.mainHandler.removeCallbacks(hookInstaller.pendingPurge);
                return;
        }
    }
}
