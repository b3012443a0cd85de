/*
 * Producer whose mode picks one of three results. Mode 0 yields TRUE. Mode 1 builds a
 * single-thread executor. Any other mode tries to load the native heap-purge library and reports
 * success as a Boolean.
 */
package app.core;

import android.util.Log;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.renvezo.appbatterytools.NativeHeapPurge;

public final class LazyInitProducer implements Producer {
    public final byte mode;

    public LazyInitProducer(byte mode) {
        this.mode = mode;
    }

    @Override // app.core.Producer
    public final Object produce() {
        switch (this.mode) {
            case 0:
                return Boolean.TRUE;
            case 1:
                LinkedBlockingQueue linkedBlockingQueue = new LinkedBlockingQueue();
                // Worker threads are named "XposedServiceMetadata" and made daemon, so they do not
                // keep the process alive.
                NamedThreadFactory namedThreadFactory = new NamedThreadFactory("XposedServiceMetadata", true);
                // The fence makes the factory's field writes visible before the factory is handed
                // to the executor.
                VarHandle.storeStoreFence();
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1000L, TimeUnit.MILLISECONDS, linkedBlockingQueue, namedThreadFactory);
                // With core timeout allowed, the one thread exits after 1000 ms idle and is
                // created again for the next task.
                threadPoolExecutor.allowCoreThreadTimeOut(true);
                return threadPoolExecutor;
            default:
                try {
                    NativeHeapPurge.loadNativeLibrary();
                    return Boolean.TRUE;
                } catch (LinkageError e) {
                    Log.w("AppBatteryTools", "NATIVE_HEAP_PURGE_UNAVAILABLE ".concat(e.getClass().getSimpleName()));
                    return Boolean.FALSE;
                } catch (IOException e) {
                    Log.w("AppBatteryTools", "NATIVE_HEAP_PURGE_UNAVAILABLE ".concat(e.getClass().getSimpleName()));
                    return Boolean.FALSE;
                } catch (SecurityException e) {
                    Log.w("AppBatteryTools", "NATIVE_HEAP_PURGE_UNAVAILABLE ".concat(e.getClass().getSimpleName()));
                    return Boolean.FALSE;
                }
        }
    }
}
