/*
 * Persists a small per-module state record as a Java properties file and serializes access to it.
 * readState parses each key leniently, so a missing or unreadable file, or a bad value, gives
 * defaults instead of an error. writeState stores to a sibling .tmp file, syncs it, then moves it
 * over the state file. runLocked runs a Producer while holding an in-process monitor, shared
 * through LOCKS by state-file path, and an exclusive lock on lockFile, so a read-modify-write can
 * be wrapped in it. stateDir, stateFile and lockFile must be set before use.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ModuleStateStore {
    /**
     * Monitor objects keyed by absolute state-file path; computeIfAbsent makes every store
     * instance for the same path share one monitor within this process.
     */
    public static final ConcurrentHashMap LOCKS = new ConcurrentHashMap();
    public File stateDir;
    public Producer task;
    public File lockFile;
    public File stateFile;

    public final ModuleSnapshot readState() {
        File file = this.stateFile;
        // A missing state file, or a path that is a directory, reads as a default snapshot.
        if (!file.isFile()) {
            return new ModuleSnapshot();
        }
        try {
            Properties properties = new Properties();
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                properties.load(fileInputStream);
            } catch (Throwable th) {
                // The stream is closed before the failure is rethrown; any Exception then reaches
                // the catch at the end and yields the default snapshot.
                Equality.closeWithCause(fileInputStream, th);
                throw th;
            }
            fileInputStream.close();

            String property = properties.getProperty("moduleVersion");
            Integer parsedModuleVersion;
            int moduleVersion;
            // When a key is absent or the parser returns null, moduleVersion, hostVersion,
            // resetEpoch and pid fall back to -1, while pendingSince, crashes and firstCrashAt
            // fall back to 0.
            if (property != null && (parsedModuleVersion = NumberParser.parseInt(property)) != null) {
                moduleVersion = parsedModuleVersion;
            } else {
                moduleVersion = -1;
            }

            property = properties.getProperty("hostVersion");
            Long parsedHostVersion;
            long hostVersion;
            if (property != null && (parsedHostVersion = NumberParser.parseLong(property)) != null) {
                hostVersion = parsedHostVersion;
            } else {
                hostVersion = -1L;
            }

            String fingerprint = properties.getProperty("fingerprint");
            if (fingerprint == null) {
                fingerprint = "";
            }

            long resetEpoch = -1L;
            property = properties.getProperty("resetEpoch");
            if (property != null) {
                Long parsedResetEpoch = NumberParser.parseLong(property);
                if (parsedResetEpoch != null) {
                    resetEpoch = parsedResetEpoch;
                }
            }

            property = properties.getProperty("pending");
            boolean pending;
            if (property != null) {
                Boolean pendingValue;
                // Only the exact strings "true" and "false" count; for example "TRUE" or "1" leave
                // pending false, and blocked below follows the same rule.
                if (property.equals("true")) {
                    pendingValue = Boolean.TRUE;
                } else if (property.equals("false")) {
                    pendingValue = Boolean.FALSE;
                } else {
                    pendingValue = null;
                }
                if (pendingValue != null) {
                    pending = pendingValue;
                } else {
                    pending = false;
                }
            } else {
                pending = false;
            }

            property = properties.getProperty("pendingSince");
            Long parsedPendingSince;
            long pendingSince;
            if (property != null && (parsedPendingSince = NumberParser.parseLong(property)) != null) {
                pendingSince = parsedPendingSince;
            } else {
                pendingSince = 0L;
            }

            property = properties.getProperty("crashes");
            Integer parsedCrashes;
            int crashes;
            if (property != null && (parsedCrashes = NumberParser.parseInt(property)) != null) {
                crashes = parsedCrashes;
            } else {
                crashes = 0;
            }
            // crashes is clamped to 0..3, so a stored 7 reads as 3 and -2 reads as 0.
            if (crashes < 0) {
                crashes = 0;
            } else if (crashes > 3) {
                crashes = 3;
            }

            long firstCrashAt = 0L;
            property = properties.getProperty("firstCrashAt");
            if (property != null) {
                Long parsedFirstCrashAt = NumberParser.parseLong(property);
                if (parsedFirstCrashAt != null) {
                    firstCrashAt = parsedFirstCrashAt;
                }
            }

            boolean blocked = false;
            property = properties.getProperty("blocked");
            if (property != null) {
                Boolean blockedValue = null;
                if (property.equals("true")) {
                    blockedValue = Boolean.TRUE;
                } else if (property.equals("false")) {
                    blockedValue = Boolean.FALSE;
                }
                if (blockedValue != null) {
                    blocked = blockedValue;
                }
            }

            property = properties.getProperty("pid");
            Integer parsedPid;
            int pid;
            if (property != null && (parsedPid = NumberParser.parseInt(property)) != null) {
                pid = parsedPid;
            } else {
                pid = -1;
            }
            return new ModuleSnapshot(moduleVersion, hostVersion, fingerprint, resetEpoch, pending, pendingSince, crashes, firstCrashAt, blocked, pid);
        } catch (Exception unused) {
        }
        // Reached only when reading or parsing threw an Exception; any values parsed so far are
        // discarded.
        return new ModuleSnapshot();
    }

    /**
     * Returns whatever the producer returns. The monitor is taken before the file lock, so threads
     * of this process queue on the monitor, and only one at a time per path asks for the OS lock;
     * a second overlapping lock() from the same JVM would throw OverlappingFileLockException.
     */
    public final Object runLocked(Producer producer) throws IOException {
        // mkdirs can fail because another thread or process created the directory first, so
        // isDirectory is checked once more before giving up.
        if (!this.stateDir.isDirectory() && !this.stateDir.mkdirs() && !this.stateDir.isDirectory()) {
            Checks.throwIllegalState("Guard directory unavailable");
            return null;
        }
        String absolutePath = this.stateFile.getAbsolutePath();
        AppLog fieldKey = new AppLog((byte) 1);
        FunctionAdapter computeFunction = new FunctionAdapter((byte) 1);
        computeFunction.delegate = fieldKey;
        VarHandle.storeStoreFence();
        // If the path is already mapped, the existing monitor is returned, so concurrent callers
        // end up synchronizing on the same object.
        Object lockObject = LOCKS.computeIfAbsent(absolutePath, computeFunction);
        // In-process monitor per state file, plus a file lock shared with other processes
        synchronized (lockObject) {
            // CREATE makes the lock file on first use, and WRITE is needed because lock() takes an
            // exclusive lock, which a read-only channel rejects.
            FileChannel fileChannel = FileChannel.open(this.lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            Object result;
            try {
                FileLock fileLock = fileChannel.lock();
                try {
                    result = producer.produce();
                } catch (Throwable th) {
                    // If the producer throws, the lock and then the channel go through their close
                    // helpers before the exception propagates; on success the lock is released
                    // before the channel is closed.
                    Equality.closeFinally(fileLock, th);
                    throw th;
                }
                Equality.closeFinally(fileLock, null);
            } catch (Throwable th) {
                Equality.closeWithCause(fileChannel, th);
                throw th;
            }
            fileChannel.close();
            return result;
        }
    }

    /**
     * Every field is written as its String.valueOf text, the forms readState parses back;
     * fingerprint must not be null, because Properties rejects null values with
     * NullPointerException.
     */
    public final void writeState(ModuleSnapshot moduleState) {
        try {
            Properties properties = new Properties();
            properties.setProperty("moduleVersion", String.valueOf(moduleState.moduleVersion));
            properties.setProperty("hostVersion", String.valueOf(moduleState.hostVersion));
            properties.setProperty("fingerprint", moduleState.fingerprint);
            properties.setProperty("resetEpoch", String.valueOf(moduleState.resetEpoch));
            properties.setProperty("pending", String.valueOf(moduleState.pending));
            properties.setProperty("pendingSince", String.valueOf(moduleState.pendingSince));
            properties.setProperty("crashes", String.valueOf(moduleState.crashes));
            properties.setProperty("firstCrashAt", String.valueOf(moduleState.firstCrashAt));
            properties.setProperty("blocked", String.valueOf(moduleState.blocked));
            properties.setProperty("pid", String.valueOf(moduleState.pid));

            // Write to a temporary file first, then move it over the state file
            File stateFile = this.stateFile;
            // Writing to stateFile's name plus .tmp leaves the old state file untouched if the
            // write fails partway, so readState never sees a half-written file.
            File tempFile = new File(this.stateDir, stateFile.getName() + ".tmp");
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                properties.store(fileOutputStream, null);
                fileOutputStream.flush();
                // sync forces the bytes to storage before the move, so the replaced file already
                // holds complete contents.
                fileOutputStream.getFD().sync();
            } catch (Throwable th) {
                Equality.closeWithCause(fileOutputStream, th);
                throw th;
            }
            fileOutputStream.close();
            try {
                Files.move(tempFile.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unused) {
                // Where the filesystem cannot rename atomically, a plain replacing move is used
                // instead.
                Files.move(tempFile.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable th) {
            // IOException and other checked exceptions are rethrown as they are, without being
            // declared, so callers see the original type.
            throw sneakyThrow(th);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts throwing any
     * Throwable; the return type lets callers write throw sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
