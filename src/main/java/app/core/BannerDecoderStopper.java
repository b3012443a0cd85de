/*
 * Lifecycle callback tied to activities of targetClass that tracks their visibility in the shared
 * GalaxyStateHook and, after such an activity stops, stops decoder objects reached through
 * reflection. It walks the values of a static map, skips values of other types and decoders that
 * are null or in state 1, and clears a flag on the rest before stopping them. Decoders it stops
 * are collected in state.stoppedDecoders. Every field must be assigned before callbacks arrive.
 * The first failure is reported, then state.failed blocks further attempts.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stops Galaxy Store banner decoders through reflection once the target activity has stopped.
 */
public final class BannerDecoderStopper implements Application.ActivityLifecycleCallbacks {

    public GalaxyStateHook state;
    public Class<?> targetClass;
    public Method decoderGetter;
    public Method stateGetter;
    public Method flagSetter;
    public Method stopMethod;
    public Field decoderMapField;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPreStarted(Activity activity) {
        // Both the pre-started and pre-resumed hooks mark the activity visible, so returning from
        // a pause also restores the flag.
        if (targetClass.isInstance(activity)) {
            state.activityVisible = Boolean.TRUE;
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity) {
        if (!targetClass.isInstance(activity)) {
            return;
        }
        StatusReporter reporter = state.reporter;
        // Visibility is cleared before the enabled and failed check, so it stays current even when
        // stopping is off.
        state.activityVisible = Boolean.FALSE;
        if (!state.enabled || state.failed) {
            return;
        }

        Method decoderGetter = this.decoderGetter;
        Method stateGetter = this.stateGetter;
        Method flagSetter = this.flagSetter;
        Method stopMethod = this.stopMethod;
        Field decoderMapField = this.decoderMapField;
        try {
            // A null argument reads the field as a static field.
            Object decoderMap = decoderMapField.get(null);
            int stopped = 0;
            for (Object decoderObject : ListUtils.toList(((Map<?, ?>) decoderMap).values())) {
                // Values of other classes are skipped, since invoking the getter on them would
                // throw.
                if (!decoderGetter.getDeclaringClass().isInstance(decoderObject)) {
                    continue;
                }
                Object decoder = decoderGetter.invoke(decoderObject);
                // state 1 means the decoder is already stopped
                if (decoder == null || Objects.areEqual(stateGetter.invoke(decoder), 1)) {
                    continue;
                }

                // The flag is set to false before the stop call on every decoder that reaches it.
                flagSetter.invoke(decoder, Boolean.FALSE);
                Object[] stopArgs;
                // The stop method is accepted with no parameters or with one boolean parameter,
                // which always receives false.
                if (stopMethod.getParameterCount() == 0) {
                    stopMethod.invoke(decoder);
                } else {
                    stopArgs = new Object[1];
                    stopArgs[0] = Boolean.FALSE;
                    stopMethod.invoke(decoder, stopArgs);
                }
                state.stoppedDecoders.add(decoder);
                stopped++;
            }
            if (stopped > 0) {
                Log.i("AppBatteryTools", "Galaxy Store banner decoders stopped count=" + stopped);
                // Only the first batch that stops anything is reported, carrying that batch's
                // count.
                if (!state.reportedActive) {
                    state.reportedActive = true;
                    reporter.report("active", null, stopped);
                }
            }
        } catch (Exception | LinkageError e) {
            if (!state.failed) {
                reporter.report("error", e, null);
            }
            state.failed = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityPreResumed(Activity activity) {
        if (targetClass.isInstance(activity)) {
            state.activityVisible = Boolean.TRUE;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
