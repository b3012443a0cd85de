/*
 * Releases memory held by rendering and window machinery through reflection. The static
 * initializer looks up hidden HardwareRenderer and WindowManagerGlobal members once and stores
 * null for any lookup that fails; the public methods check those handles before use. trimAllMemory
 * runs in order: renderer cache trim, then a full trimMemory (on the window manager instance when
 * possible, else on the renderer), then a native heap purge. hasVisibleWindows reads the window
 * manager's view list to tell whether any window is visible.
 */
package app.core;

import android.content.ComponentCallbacks2;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kotlin.Result.Failure;

import net.renvezo.appbatterytools.NativeHeapPurge;

// Reflection handles into hidden framework classes; each one is null when unavailable.
public abstract class MemoryTrimHelper {
    /**
     * Resolved through getDeclaredMethod and setAccessible; it is usable only together with
     * trimCacheAll.
     */
    public static final Method trimCachesMethod;
    /**
     * Value of the renderer's CACHE_TRIM_ALL field, read once; it is boxed so that null can mean
     * unavailable.
     */
    public static final Integer trimCacheAll;
    public static final Method trimMemoryMethod;
    public static final Class hardwareRendererClass;
    public static final Class windowManagerGlobalClass;
    /**
     * The public WindowManagerGlobal members are resolved with getMethod, without setAccessible.
     */
    public static final Method getInstanceMethod;
    public static final Method trimMemoryGlobalMethod;
    /**
     * The private view list field, read again on each hasVisibleWindows call.
     */
    public static final Field viewsField;

    public static boolean hasVisibleWindows() {
        Object result;
        try {
            // Any thrown error becomes a Failure, which maps to false, so callers get false both
            // when no window is visible and when the lookup cannot run.
            if (getInstanceMethod == null) return false;
            Object inst = getInstanceMethod.invoke(null);
            if (inst == null) return false;
            Object views = viewsField != null ? viewsField.get(inst) : null;
            List<?> list = views instanceof List ? (List<?>) views : null;
            // A missing field, a non-List value and an empty list all count as no visible windows.
            if (list == null || list.isEmpty()) return false;
            for (Object v : list) {
                View view = v instanceof View ? (View) v : null;
                // The first visible view ends the scan.
                if (view != null && view.getWindowVisibility() == View.VISIBLE) return true;
            }
            result = false;
        } catch (Throwable t) {
            result = CompatHelper.toFailure(t);
        }
        return Boolean.TRUE.equals(result instanceof Failure ? Boolean.FALSE : result);
    }

    public static boolean trimHardwareCaches() throws IllegalAccessException, InvocationTargetException {
        // Returns true only after the call has run, and false when either handle is missing;
        // reflection errors propagate to the caller.
        if (trimCachesMethod != null && trimCacheAll != null) {
            trimCachesMethod.invoke(null, trimCacheAll);
            return true;
        }
        return false;
    }

    public static void trimAllMemory() throws IllegalAccessException, InvocationTargetException {
        try {
            // A failure here is turned into a Failure value and dropped, so the later steps still
            // run.
            trimHardwareCaches();
        } catch (Throwable t) {
            CompatHelper.toFailure(t);
        }

        Object inst;
        try {
            inst = getInstanceMethod != null ? getInstanceMethod.invoke(null) : null;
        } catch (Throwable t) {
            inst = CompatHelper.toFailure(t);
        }

        // A failed getInstance falls back to the renderer-wide trimMemory below.
        if (inst instanceof Failure) inst = null;

        // Unlike the other steps, errors from these invokes propagate and skip the native heap
        // purge.
        if (inst != null && trimMemoryGlobalMethod != null) {
            trimMemoryGlobalMethod.invoke(inst, ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } else {
            if (trimMemoryMethod != null) {
                trimMemoryMethod.invoke(null, ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        }

        try {
            NativeHeapPurge.purgeNativeHeap();
        } catch (Throwable t) {
            CompatHelper.toFailure(t);
        }
    }

    static {
        Object rendererClass;
        // Every lookup below catches any Throwable, turns it into a Failure and then stores null
        // instead, so a missing class or member leaves only that handle null.
        try {
            rendererClass = Class.forName("android.graphics.HardwareRenderer");
        } catch (Throwable t) {
            rendererClass = CompatHelper.toFailure(t);
        }
        hardwareRendererClass = (Class) (rendererClass instanceof Failure ? null : rendererClass);

        Object trimCaches;
        try {
            // The renderer members depend on the class lookup; a null class leaves them null.
            if (hardwareRendererClass == null) {
                trimCaches = null;
            } else {
                Method m = hardwareRendererClass.getDeclaredMethod("trimCaches", int.class);
                if (m != null) m.setAccessible(true);
                trimCaches = m;
            }
        } catch (Throwable t) {
            trimCaches = CompatHelper.toFailure(t);
        }
        trimCachesMethod = (Method) (trimCaches instanceof Failure ? null : trimCaches);

        Object cacheTrimAll;
        try {
            if (hardwareRendererClass == null) {
                cacheTrimAll = null;
            } else {
                Field f = hardwareRendererClass.getDeclaredField("CACHE_TRIM_ALL");
                if (f != null) {
                    f.setAccessible(true);
                    // Read with a null receiver because it is a static field.
                    cacheTrimAll = f.getInt(null);
                } else {
                    cacheTrimAll = null;
                }
            }
        } catch (Throwable t) {
            cacheTrimAll = CompatHelper.toFailure(t);
        }
        trimCacheAll = (Integer) (cacheTrimAll instanceof Failure ? null : cacheTrimAll);

        Object rendererTrimMemory;
        try {
            if (hardwareRendererClass == null) {
                rendererTrimMemory = null;
            } else {
                Method m = hardwareRendererClass.getDeclaredMethod("trimMemory", int.class);
                if (m != null) m.setAccessible(true);
                rendererTrimMemory = m;
            }
        } catch (Throwable t) {
            rendererTrimMemory = CompatHelper.toFailure(t);
        }
        trimMemoryMethod = (Method) (rendererTrimMemory instanceof Failure ? null : rendererTrimMemory);

        Object globalClass;
        try {
            globalClass = Class.forName("android.view.WindowManagerGlobal");
        } catch (Throwable t) {
            globalClass = CompatHelper.toFailure(t);
        }
        windowManagerGlobalClass = (Class) (globalClass instanceof Failure ? null : globalClass);

        Object getInstance;
        try {
            getInstance = windowManagerGlobalClass != null ? windowManagerGlobalClass.getMethod("getInstance") : null;
        } catch (Throwable t) {
            getInstance = CompatHelper.toFailure(t);
        }
        getInstanceMethod = (Method) (getInstance instanceof Failure ? null : getInstance);

        Object globalTrimMemory;
        try {
            globalTrimMemory = windowManagerGlobalClass != null ? windowManagerGlobalClass.getMethod("trimMemory", int.class) : null;
        } catch (Throwable t) {
            globalTrimMemory = CompatHelper.toFailure(t);
        }
        trimMemoryGlobalMethod = (Method) (globalTrimMemory instanceof Failure ? null : globalTrimMemory);

        Object views;
        try {
            if (windowManagerGlobalClass == null) {
                views = null;
            } else {
                Field f = windowManagerGlobalClass.getDeclaredField("mViews");
                if (f != null) f.setAccessible(true);
                views = f;
            }
        } catch (Throwable t) {
            views = CompatHelper.toFailure(t);
        }
        viewsField = (Field) (views instanceof Failure ? null : views);
    }
}
