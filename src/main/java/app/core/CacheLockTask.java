/*
 * Transformer reading its collaborators from the three untyped fields, which must hold the right
 * types before invoke is called. (The multicast-lock release of mode 0 belongs to hook code of
 * another version that nothing here creates; it is left out.) It runs a disk-cached task for one
 * key: it writes an "interrupted" marker with an attempt count, runs the task, writes the outcome,
 * then deletes other keys' cache files in the cache directory. Every throwable is rethrown as is.
 */
package app.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CacheLockTask implements Transformer {
   public final byte mode;
   /**
    * These three fields hold a DiskCache, DeferredHookTask and key string; invoke casts them without checks, so a wrong
    * type fails with ClassCastException.
    */
   public Object owner;
   public Object reflectField;
   public Object target;

   public CacheLockTask(byte mode) {
      this.mode = mode;
   }

   @Override
   public final Object invoke(Object input) {
      try {
         switch(this.mode) {
         default: {
            EmptyMap emptyBindings = EmptyMap.INSTANCE;
            DiskCache cache = (DiskCache)this.owner;
            DeferredHookTask task = (DeferredHookTask)this.reflectField;
            String key = (String)this.target;
            File file = (File)input;
            boolean exists = file.exists();
            int attempts = 1;
            CacheResult result;
            // With no file this is a first run, so attempts stays 1.
            if (exists) {
               result = DiskCache.read(file);
               // Only an interrupted run with fewer than three attempts is retried.
               if (!AttrResolver.areEqual(result.state, "interrupted") || CompatHelper.getAttemptCount(result) >= 3) {
                  return result;
               }

               // Example: a stored count of 2 gives attempts 3, so the next interrupted read sees
               // 3 and returns without retrying.
               attempts = 1 + CompatHelper.getAttemptCount(result);
            }

            // The marker is written before produce runs, so a run that never finishes leaves
            // "interrupted" on disk and the next call counts it as an attempt.
            DiskCache.write(file, new CacheResult("interrupted",
                  Objects.requireNonNull(Collections.singletonMap("__attempts", String.valueOf(attempts)))));

            // Exceptions become "failed" and LinkageError, such as a native library that cannot
            // load, becomes "native-unavailable"; both carry empty bindings.
            try {
               result = new CacheResult("ready", (Map)task.produce());
            } catch (Exception e) {
               result = new CacheResult("failed", emptyBindings);
            } catch (LinkageError e) {
               result = new CacheResult("native-unavailable", emptyBindings);
            }

            DiskCache.write(file, result);
            File directory = cache.directory;
            if (directory.isDirectory()) {
               // Names kept for this key are its SHA-256 hex hash with the suffixes .bin, .lock
               // and .bin.tmp.
               String[] keptNames = new String[3];
               byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
               String hash = CompatHelper.digestHex(keyBytes);
               keptNames[0] = hash.concat(".bin");
               keptNames[1] = hash.concat(".lock");
               keptNames[2] = hash.concat(".bin.tmp");
               Set kept = ColorMath.setOf(keptNames);
               File[] files = directory.listFiles();
               if (files != null) {
                  // Delete cache artifacts that belong to other keys.
                  for (File child : files) {
                     String name = child.getName();
                     if (!kept.contains(name)) {
                        // Only names ending in .bin, .lock or .tmp are removed; other files in the
                        // directory stay.
                        if (name.endsWith(".bin") || name.endsWith(".lock") || name.endsWith(".tmp")) {
                           try {
                              child.delete();
                           } catch (Throwable e) {
                              CompatHelper.toFailure(e);
                           }
                        }
                     }
                  }
               }
            }

            return result;
         }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The RuntimeException return type is never produced; it lets callers write throw rethrow(t)
      // so the compiler sees the branch end.
      throw (T)thrown;
   }
}
