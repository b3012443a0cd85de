/*
 * Loads cache entries from files in one directory and writes them back. load wraps the key and
 * callback in a CacheLockTask and makes sure the directory exists. It then derives a file name
 * from the key's bytes, takes a per-path monitor and an OS lock on a sibling ".lock" file, and
 * runs the operation on the ".bin" file. read decodes a file of at most 16 MiB. write
 * serializes a CacheResult as gzip-compressed data and swaps it in through a temp file.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public final class DiskCache {
    // One monitor object per cache file path, shared by all instances
    public static final ConcurrentHashMap fileLocks = new ConcurrentHashMap<>();
    public File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }

    public final CacheResult load(String cacheKey, DeferredHookTask op) {
        try {
            CacheLockTask operation = new CacheLockTask((byte) 1);
            operation.owner = this;
            operation.reflectField = op;
            operation.target = cacheKey;
            // mkdirs can fail because another thread or process just created the directory, so
            // isDirectory is checked again; only a real failure returns null.
            if (!this.directory.isDirectory() && !this.directory.mkdirs() && !this.directory.isDirectory()) {
                AppLog.log("Cache directory unavailable");
                return null;
            }
            byte[] keyBytes = cacheKey.getBytes(StandardCharsets.UTF_8);
            String name = CompatHelper.digestHex(keyBytes);
            // This absolute path is only the key for the shared monitor map, so every caller
            // naming the same file gets the same monitor.
            String path = new File(this.directory, name.concat(".bin")).getAbsolutePath();
            AppLog lockFactory = new AppLog((byte) 1);
            FunctionAdapter factory = new FunctionAdapter((byte) 1);
            factory.delegate = lockFactory;
            // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one path
            // receive one monitor object.
            Object monitor = fileLocks.computeIfAbsent(path, factory);
            // The monitor guards threads of this process, the file lock guards other processes
            synchronized (monitor) {
                // The lock is taken on a separate ".lock" file, not the ".bin" file, so write can
                // replace the ".bin" file by a move while the lock holds; lock() blocks until
                // granted.
                try (FileChannel channel = FileChannel.open(new File(this.directory, name.concat(".lock")).toPath(),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                     FileLock lock = channel.lock()) {
                    // Try-with-resources releases the lock and closes the channel before the
                    // monitor is left.
                    return (CacheResult) operation.invoke(new File(this.directory, name.concat(".bin")));
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass through unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static CacheResult read(File file) {
        try {
            // 16777216 bytes is 16 MiB; this exception is caught below, so an oversized file reads
            // as corrupt.
            if (file.length() > 16777216L) {
                throw new IllegalStateException("Check failed.");
            }
            return CompatHelper.decodeStateBundle(ThemeColors.readBytes(file));
        } catch (Exception exception) {
            // Any failure, including decoding errors, yields a "corrupt" result instead of an
            // exception.
            return new CacheResult("corrupt", EmptyMap.EMPTY);
        }
    }

    public static void write(File file, CacheResult result) throws IOException {
        Map bindings = result.bindings;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(baos);
             DataOutputStream dos = new DataOutputStream(gzip)) {
            // Thrown inside the try, so the streams close and nothing reaches disk.
            if (bindings.size() > 40000) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            dos.writeInt(1330988081);
            dos.writeUTF(result.state);
            dos.writeInt(bindings.size());

            // Copying into a TreeMap writes keys in sorted order, so equal bindings give identical
            // bytes; a null key throws NullPointerException here.
            for (Iterator iterator = new TreeMap<>(bindings).entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // A null value counts as length 0. 4096 chars at most 3 bytes each is 12288, well
                // under writeUTF's 65535-byte limit.
                if (key.length() > 4096 || (value != null ? value.length() : 0) > 4096) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                dos.writeUTF(key);
                // The flag lets null values round-trip; a reader must read it before the value.
                dos.writeBoolean(value != null);
                if (value != null) {
                    dos.writeUTF(value);
                }
            }
        }
        // Read only after the try closed the gzip stream, which writes the gzip trailer.
        byte[] bytes = baos.toByteArray();
        // Written to a temporary file first so the move replaces the cache file atomically
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            // Syncing before the move means the renamed file already holds its bytes on disk.
            out.getFD().sync();
        }
        // The temp file sits in the same directory, keeping the move on one filesystem.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is and the return never
        // happens.
        throw (T) thrown;
    }
}
