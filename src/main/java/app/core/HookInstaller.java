/*
 * Installs method hooks on an input method service and keeps their handles in hookHandles.
 * installHooks first resolves two optional app methods named in a Bundle. It then hooks the window
 * shown and hidden callbacks, which must exist, and the start-input-view, finish-input-view and
 * hideWindow callbacks, which are skipped if absent; each hook gets a HookDispatcher with a
 * distinct byte and this installer as owner. Finally it posts a start task to the main thread and
 * registers a finisher with the hook framework.
 */
package app.core;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.renvezo.appbatterytools.BatteryHookSession;

import org.luckypray.dexkit.wrap.DexMethod;

public final class HookInstaller {
    /**
     * Handler on the main looper, used to post work to the main thread.
     */
    public final Handler mainHandler;
    public final ArrayList hookHandles;
    public final HookFramework framework;
    public final Context context;
    public final HookErrorHandler errorHandler;
    public final Producer trimCallback;
    /**
     * Null when the bundle names no such method.
     */
    public Method trimSingletonMethod;
    public Method trimBackgroundMethod;
    /**
     * Created once in the constructor and pointing back at this installer.
     */
    public final HeapPurgeTask pendingPurge;
    public boolean windowShown;
    public boolean stopped;
    
 public HookInstaller(HookFramework framework, Context context, HookErrorHandler errorHandler, Producer trimCallback) {
   this.framework = framework;
   this.context = context;
   this.errorHandler = errorHandler;
   this.trimCallback = trimCallback;
   this.mainHandler = new Handler(Looper.getMainLooper());
   this.hookHandles = new ArrayList();
   HeapPurgeTask purgeTask = new HeapPurgeTask((byte)0);
   purgeTask.installer = this;
   // The fence orders the installer write before the task is published, so a thread that sees the
   // task also sees its installer.
   VarHandle.storeStoreFence();
   this.pendingPurge = purgeTask;
}

public final void installHooks(Bundle bundle) throws NoSuchMethodException {
   ClassLoader classLoader = this.context.getClassLoader();
   Method trimSingletonMethod = null;
   // Each descriptor is optional; an absent entry leaves the matching field null.
   String singletonName = bundle.getString("simeji_trim_singleton");
   DexMethod dexMethod;
   if (singletonName != null) {
      dexMethod = new DexMethod(singletonName);
      // getClass() here only forces a NullPointerException if the loader is null.
      classLoader.getClass();
      trimSingletonMethod = dexMethod.getMethodInstance(classLoader);
      trimSingletonMethod.setAccessible(true);
   }

   this.trimSingletonMethod = trimSingletonMethod;
   Method trimBackgroundMethod = null;
   String bgName = bundle.getString("simeji_trim_bg");
   if (bgName != null) {
      dexMethod = new DexMethod(bgName);
      classLoader.getClass();
      trimBackgroundMethod = dexMethod.getMethodInstance(classLoader);
      trimBackgroundMethod.setAccessible(true);
   }

   this.trimBackgroundMethod = trimBackgroundMethod;
   // Unlike the later hooks, a missing onWindowShown or onWindowHidden throws out of installHooks,
   // after the two method fields have already been set.
   Method targetMethod = InputMethodService.class.getDeclaredMethod("onWindowShown");
   targetMethod.getClass();
   BatteryHookSession.Target hookBuilder = this.framework.forMethod(targetMethod);
   HookDispatcher dispatcher = new HookDispatcher((byte)0);
   dispatcher.owner = this;
   VarHandle.storeStoreFence();
   this.hookHandles.add(hookBuilder.intercept(dispatcher));
   targetMethod = InputMethodService.class.getDeclaredMethod("onWindowHidden");
   targetMethod.getClass();
   hookBuilder = this.framework.forMethod(targetMethod);
   dispatcher = new HookDispatcher((byte)1);
   dispatcher.owner = this;
   VarHandle.storeStoreFence();
   this.hookHandles.add(hookBuilder.intercept(dispatcher));

      // The remaining hooks are optional and are skipped when the method is missing.
      try {
         targetMethod = InputMethodService.class.getDeclaredMethod("onStartInputView", EditorInfo.class, Boolean.TYPE);
         targetMethod.getClass();
         hookBuilder = this.framework.forMethod(targetMethod);
         dispatcher = new HookDispatcher((byte)2);
         dispatcher.owner = this;
         VarHandle.storeStoreFence();
         this.hookHandles.add(hookBuilder.intercept(dispatcher));
      } catch (Throwable t) {
         CompatHelper.toFailure(t);
      }

      try {
         targetMethod = InputMethodService.class.getDeclaredMethod("onFinishInputView", Boolean.TYPE);
         targetMethod.getClass();
         hookBuilder = this.framework.forMethod(targetMethod);
         dispatcher = new HookDispatcher((byte)3);
         dispatcher.owner = this;
         VarHandle.storeStoreFence();
         this.hookHandles.add(hookBuilder.intercept(dispatcher));
      } catch (Throwable t) {
         CompatHelper.toFailure(t);
      }

      try {
         targetMethod = InputMethodService.class.getDeclaredMethod("hideWindow");
         targetMethod.getClass();
         hookBuilder = this.framework.forMethod(targetMethod);
         dispatcher = new HookDispatcher((byte)4);
         dispatcher.owner = this;
         VarHandle.storeStoreFence();
         this.hookHandles.add(hookBuilder.intercept(dispatcher));
      } catch (Throwable t) {
         CompatHelper.toFailure(t);
      }

      HeapPurgeTask startTask = new HeapPurgeTask((byte)1);
      startTask.installer = this;
      VarHandle.storeStoreFence();
      // The start task runs later on the main thread, after every hook above has been attempted.
      this.mainHandler.post(startTask);
      Finisher finisher = new Finisher((byte)8);
      finisher.owner = this;
      VarHandle.storeStoreFence();
      this.framework.callbacks.add(finisher);
}
}
