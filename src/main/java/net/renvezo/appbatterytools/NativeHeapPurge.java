/*
 * Loads the abt_heap_purge native library and exposes its purge call. purgeNativeHeap checks the
 * lazy support flag first and calls nativePurge only when it is true. loadNativeLibrary chooses a
 * loading route from applicationInfo; when that is unset, the default library search by name is
 * used.
 */
package net.renvezo.appbatterytools;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.core.Equality;
import app.core.LazyInitProducer;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class NativeHeapPurge {
    public static volatile ApplicationInfo applicationInfo;
    public static final Lazy isSupported = LazyKt.lazy(new LazyInitProducer((byte) 2)::produce);

    public static boolean purgeNativeHeap() {
        if (!(Boolean) isSupported.getValue()) {
            return false;
        }
        try {
            // LinkageError covers UnsatisfiedLinkError, so a missing or unloadable library yields
            // false with a warning rather than a crash.
            return nativePurge();
        } catch (LinkageError e) {
            Log.w("AppBatteryTools", "NATIVE_HEAP_PURGE_FAILED ".concat(e.getClass().getSimpleName()));
            return false;
        }
    }

    private static final native boolean nativePurge();

    public static void loadNativeLibrary() throws IOException {
        ApplicationInfo info = applicationInfo;
        if (info == null) {
            System.loadLibrary("abt_heap_purge");
            return;
        }
        // The first choice is the file the installer extracted into nativeLibraryDir.
        File file = new File(info.nativeLibraryDir, "libabt_heap_purge.so");
        if (file.isFile()) {
            System.load(file.getAbsolutePath());
            return;
        }
        String[] abis;
        // The ABI list matches the process bitness. Each list is ordered by device preference, so
        // the first matching library found is the best-suited one.
        if (android.os.Process.is64Bit()) {
            abis = Build.SUPPORTED_64_BIT_ABIS;
        } else {
            abis = Build.SUPPORTED_32_BIT_ABIS;
        }
        // Look for an uncompressed copy of the library inside the APK that can be loaded in place
        ZipFile zipFile = new ZipFile(info.sourceDir);
        String entryName = null;
        try {
            for (String abi : abis) {
                String candidate = "lib/" + abi + "/libabt_heap_purge.so";
                ZipEntry entry = zipFile.getEntry(candidate);
                // Only STORED entries qualify, because a compressed library cannot be mapped
                // directly from the APK.
                if (entry != null && entry.getMethod() == ZipEntry.STORED) {
                    entryName = candidate;
                    break;
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // On any throw, the zip is closed and the original error is rethrown.
                Equality.closeFinally(zipFile, e);
            }
        }
        zipFile.close();
        if (entryName == null) {
            throw new UnsatisfiedLinkError("No compatible stored library abt_heap_purge");
        }
        // The apk!/entry path asks the loader to map the library straight out of the APK file.
        System.load(info.sourceDir + "!/" + entryName);
    }
}
