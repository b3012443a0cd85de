/*
 * Installs hooks on wallpaper engine visibility changes and on Surface canvas posting, and uses
 * reflection to resolve HardwareRenderer's trimMemory plus the optional trimCaches and
 * CACHE_TRIM_RESOURCES. The constructor does all the reflection and creates two PurgeTask
 * instances bound to this object. install then registers EngineHooker instances through the
 * framework, keeps their hook handles in handles, and adds a producer and a Finisher to the
 * framework's lists. Engines and tracked objects sit in weak-keyed sets, so those sets never keep
 * them alive.
 */
package app.core;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class WallpaperHooks {
    public final HookFramework framework;
    public final HookErrorHandler errorHandler;
    /**
     * Bound to the main Looper, so anything posted through it runs on the main thread.
     */
    public final Handler mainHandler;
    public final ArrayList handles;
    /**
     * Backed by a WeakHashMap, so an engine drops out once nothing else strongly references it.
     */
    public final Set activeEngines;
    public final PurgeTask trimMemoryTask;
    public final PurgeTask trimCachesTask;
    public final Class rendererClass;
    public final Method trimMemoryMethod;
    public final Method trimCachesMethod;
    public final Integer cacheTrimResources;
    public final Set trackedObjects;
    public int refCount;

    public WallpaperHooks(HookFramework framework, HookErrorHandler errorHandler)
            throws ClassNotFoundException, NoSuchMethodException {
        Objects.requireNonNull(framework);
        Objects.requireNonNull(errorHandler);
        this.framework = framework;
        this.errorHandler = errorHandler;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.handles = new ArrayList<>();
        this.activeEngines = Collections.newSetFromMap(new WeakHashMap<>());

        PurgeTask memoryTask = new PurgeTask((byte) 0);
        memoryTask.target = this;
        // The fence publishes target before the task is stored in a final field that other threads
        // may read.
        VarHandle.storeStoreFence();
        this.trimMemoryTask = memoryTask;

        PurgeTask cachesTask = new PurgeTask((byte) 1);
        cachesTask.target = this;
        VarHandle.storeStoreFence();
        this.trimCachesTask = cachesTask;

        // HardwareRenderer and its trimMemory(int) are required; a failed lookup of either
        // propagates out of the constructor and no object is built.
        this.rendererClass = Class.forName("android.graphics.HardwareRenderer");

        Class[] paramTypes = new Class[1];
        // The chained assignment fills the single parameter slot and keeps int.class for the
        // trimCaches lookup below.
        Class intParam = paramTypes[0] = int.class;
        Method trimMemory = this.rendererClass.getDeclaredMethod("trimMemory", paramTypes);
        trimMemory.setAccessible(true);
        this.trimMemoryMethod = trimMemory;

        // trimCaches and CACHE_TRIM_RESOURCES are optional; null when they cannot be resolved
        Object trimCaches;
        try {
            Method trimCachesCandidate = this.rendererClass.getDeclaredMethod("trimCaches", intParam);
            trimCaches = trimCachesCandidate;
            trimCachesCandidate.setAccessible(true);
        } catch (Throwable error) {
            // Any Throwable, not only NoSuchMethodException, becomes a FailureResult marker, which
            // the instanceof check below maps to a null method.
            trimCaches = CompatHelper.toFailure(error);
        }
        boolean failed = trimCaches instanceof FailureResult;
        Method trimCachesMethod = (Method) (failed ? null : trimCaches);
        this.trimCachesMethod = trimCachesMethod;

        Object cacheTrimValue;
        try {
            Field cacheTrimField = this.rendererClass.getDeclaredField("CACHE_TRIM_RESOURCES");
            cacheTrimField.setAccessible(true);
            // getInt(null) reads the static field, and the int is autoboxed into an Integer.
            cacheTrimValue = cacheTrimField.getInt(null);
        } catch (Throwable error) {
            cacheTrimValue = CompatHelper.toFailure(error);
        }
        // Stays null when the field lookup, access or read failed; otherwise holds the boxed
        // constant.
        this.cacheTrimResources = (Integer) (!(cacheTrimValue instanceof FailureResult) ? cacheTrimValue : null);
        this.trackedObjects = Collections.newSetFromMap(new WeakHashMap<>());
    }

    public final void install() throws NoSuchMethodException {
        Class[] paramTypes = new Class[]{boolean.class};
        // doVisibilityChanged(boolean) is required; if it is missing, NoSuchMethodException
        // propagates before any hook is added.
        Method doVisibility = WallpaperService.Engine.class.getDeclaredMethod("doVisibilityChanged", paramTypes);
        Objects.requireNonNull(doVisibility);
        HookFramework framework = this.framework;
        EditTextHelper helper = framework.forMethod(doVisibility);
        EngineHooker visibilityHooker = new EngineHooker((byte) 0);
        visibilityHooker.owner = this;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle hookHandle = helper.hook2(visibilityHooker);
        ArrayList handles = this.handles;
        handles.add(hookHandle);

        // Hooking unlockCanvasAndPost is best-effort: any error is converted and discarded, which
        // leaves only the visibility hook in handles.
        try {
            Class[] canvasParams = new Class[]{Canvas.class};
            Method unlockCanvas = Surface.class.getMethod("unlockCanvasAndPost", canvasParams);
            Objects.requireNonNull(unlockCanvas);
            EditTextHelper unlockHelper = framework.forMethod(unlockCanvas);
            EngineHooker unlockHooker = new EngineHooker((byte) 1);
            unlockHooker.owner = this;
            VarHandle.storeStoreFence();
            handles.add(unlockHelper.hook2(unlockHooker));
        } catch (Throwable error) {
            CompatHelper.toFailure(error);
        }

        // The LazyInitProducer gets no owner reference; only the Finisher is bound to this
        // object.
        LazyInitProducer producer = new LazyInitProducer((byte) 0);
        framework.producers.add(producer);
        Finisher finisher = new Finisher((byte) 9);
        finisher.owner = this;
        VarHandle.storeStoreFence();
        framework.lifecycleHooks.add(finisher);
    }
}
