/*
 * Intercepts hooked calls through a single hooker whose mode, fixed at construction, selects one
 * of three behaviors and sets what type each of the four public slots must hold. Those slots have
 * to be filled with the right types for the mode before intercept runs; otherwise the casts fail
 * inside intercept. Mode 0 gates BLE scan starts. It records each callback in the manager's cache,
 * which holds at most 32 entries, and calls the real method only when wifiActive is set. Mode 1
 * publishes a per-thread LockCounter around a multicast-lock call, and other modes publish a
 * per-thread ScanSession around a scan cleanup call. In every mode, any throwable escapes
 * unchanged through sneakyThrow.
 */
package app.core;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.net.wifi.WifiManager;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// One hooker class for several hooks; mode picks which one this instance implements
// and how the four untyped slots below are interpreted.
public final class ScanHooker implements XposedInterface.Hooker {
   /**
    * The BleHookManager in mode 0, the Field holding the multicast lock in mode 1, and the
    * TargetHooker in all other modes.
    */
   public Object target;
   /**
    * In mode 0, a Class compared against PendingIntent to allow a null settings argument. In the
    * other modes, a ThreadLocal holding per-thread state.
    */
   public Object receiverClass;
   /**
    * The replacement Method in mode 0, the TargetHooker in mode 1, and the Field that holds the
    * scanner in other modes.
    */
   public Object hookMethod;
   /**
    * The original Method in mode 0, or the Field read for the tracking map (mode 1) or the
    * callbacks collection (other modes). It is typed AccessibleObject because both Method and
    * Field extend it.
    */
   public AccessibleObject originalMethod;
   /**
    * Every value other than 0 and 1 takes the default branch.
    */
   public final byte mode;

   public ScanHooker(byte mode) {
      this.mode = mode;
   }

   @Override
   public final Object intercept(XposedInterface.Chain chain) {
      // Checked throwables from reflection and chain.proceed are not wrapped; the outer catch
      // rethrows them as they are.
      try {
         switch (this.mode) {
            case 0 -> {
               // BLE scan start: registers the callback or pending intent before letting the scan through.
               BleHookManager manager = (BleHookManager) this.target;
               Class receiverClass = (Class) this.receiverClass;
               Method hookMethod = (Method) this.hookMethod;
               Method originalMethod = (Method) this.originalMethod;
               // Boxed zero serves both as the value returned to PendingIntent callers on success
               // and as the reference a proceed result is compared against.
               Integer success = 0;
               Object result = null;
               // The start is intercepted only when all of these hold: the manager is started,
               // threadState on this thread is not Boolean.TRUE, argument 1 is ScanSettings (or
               // null for the PendingIntent receiver), argument 2 is present and Bluetooth is
               // ready. Otherwise the call passes straight through.
               if (manager.started
                     && !AttrResolver.areEqual(manager.threadState.get(), Boolean.TRUE)
                     && (
                        chain.getArgs().get(1) instanceof ScanSettings
                           || AttrResolver.areEqual(receiverClass, PendingIntent.class) && chain.getArgs().get(1) == null
                     )
                     && chain.getArgs().get(2) != null
                     && manager.isBluetoothReady()) {
                  // Holding manager.lock across the duplicate check, the size check and the put
                  // keeps the three consistent when threads race.
                  synchronized (manager.lock) {
                     Object callback = chain.getArgs().get(2);
                     // Argument 2 is read again inside the lock, so its null check is repeated.
                     if (callback == null) {
                        throw new IllegalStateException("Required value was null.");
                     }
                     // The key is built from the callback alone, so cache lookups are by callback.
                     ScanKey key = new ScanKey();
                     key.callback = callback;
                     // A callback already cached is not started again. ScanCallback users get a
                     // kind 0 ScanFailedTask posted to the main handler, and PendingIntent users
                     // get 0 back without the real call running.
                     if (manager.cache.entries.containsKey(key)) {
                        if (callback instanceof ScanCallback) {
                           ScanFailedTask task = new ScanFailedTask((byte) 0);
                           task.callback = callback;
                           // The fence orders the callback write before the task is handed to the
                           // main thread.
                           VarHandle.storeStoreFence();
                           manager.mainHandler.post(task);
                        }
                        if (callback instanceof PendingIntent) {
                           result = success;
                        }
                     } else if (manager.cache.entries.size() >= 32
                           || callback instanceof ScanCallback && !manager.hookOnScanFailed((ScanCallback) callback)) {
                        if (callback instanceof ScanCallback) {
                           ScanFailedTask task = new ScanFailedTask((byte) 1);
                           task.callback = callback;
                           VarHandle.storeStoreFence();
                           manager.mainHandler.post(task);
                        }
                        if (callback instanceof PendingIntent) {
                           result = ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
                        }
                     } else {
                        // The arguments are snapshotted into a new array so the stored request
                        // does not share the chain's argument list.
                        int size = chain.getArgs().size();
                        Object[] args = new Object[size];
                        for (int index = 0; index < size; index++) {
                           args[index] = chain.getArgs().get(index);
                        }

                        Object filters = args[0];
                        List filterList;
                        if (filters instanceof List) {
                           filterList = (List) filters;
                        } else {
                           filterList = null;
                        }

                        // A List of filters is copied so that later changes to the caller's list
                        // do not reach the cached request. Non-List filter values are stored as
                        // they are.
                        if (filterList != null) {
                           args[0] = new ArrayList<>(filterList);
                        }

                        BluetoothLeScanner scanner = (BluetoothLeScanner) chain.getThisObject();
                        ScanRequest request = new ScanRequest();
                        request.scanner = scanner;
                        request.hookMethod = hookMethod;
                        request.args = args;
                        request.originalMethod = originalMethod;
                        // The fence publishes the filled request before it is placed in the shared
                        // cache.
                        VarHandle.storeStoreFence();
                        ScanCache cache = manager.cache;
                        // wifiActive is read here for the entry's active flag and read again below
                        // to decide whether to proceed.
                        boolean enabled = manager.wifiActive;
                        LinkedHashMap entries = cache.entries;
                        // This asserts the same duplicate and 32-entry rules as the branches
                        // above, just before the put.
                        if (entries.containsKey(key) || cache.entries.size() >= 32) {
                           throw new IllegalStateException("Check failed.");
                        }
                        ScanEntry entry = new ScanEntry();
                        entry.request = request;
                        entry.active = enabled;
                        VarHandle.storeStoreFence();
                        // The entry is stored before proceeding, so it is already tracked while
                        // the real call runs.
                        entries.put(key, entry);
                        if (manager.wifiActive) {
                           try {
                              result = chain.proceed();
                              // A non-zero Integer result, or any thrown error, removes the entry
                              // again. For example, a PendingIntent start returning 2 leaves no
                              // cache entry, while a null result from the ScanCallback form keeps
                              // it.
                              if (result instanceof Integer && !result.equals(success)) {
                                 manager.cache.remove(key);
                              }
                           } catch (Throwable error) {
                              manager.cache.remove(key);
                              throw error;
                           }
                        } else if (callback instanceof PendingIntent) {
                           result = success;
                        }
                     }
                  }
               } else {
                  result = chain.proceed();
               }
               return result;
            }
            case 1 -> {
               // Multicast lock release: tracks the lock while the call runs and releases leftovers on failure.
               Field lockField = (Field) this.target;
               ThreadLocal counters = (ThreadLocal) this.receiverClass;
               TargetHooker hooker = (TargetHooker) this.hookMethod;
               HookErrorHandler errorHandler = hooker.errorHandler;
               Field mapField = (Field) this.originalMethod;
               Object thisObject = chain.getThisObject();
               // Without a receiver there is no lock field to read, so the call is left untouched.
               if (thisObject == null) {
                  return chain.proceed();
               }

               // Tracking requires that the receiver's field holds a MulticastLock and that
               // argument 1 is a Long. Failing either check skips tracking entirely.
               Object lockValue = lockField.get(thisObject);
               WifiManager.MulticastLock lock;
               if (lockValue instanceof WifiManager.MulticastLock) {
                  lock = (WifiManager.MulticastLock) lockValue;
               } else {
                  lock = null;
               }

               if (lock == null) {
                  return chain.proceed();
               }

               Object keyValue = chain.getArgs().get(1);
               Long key;
               if (keyValue instanceof Long) {
                  key = (Long) keyValue;
               } else {
                  key = null;
               }

               if (key == null) {
                  return chain.proceed();
               }

               // The outer counter is saved so that nested calls on the same thread each see their
               // own counter and the outer one comes back afterwards.
               LockCounter previous = (LockCounter) counters.get();
               LockCounter counter = new LockCounter();
               counter.lock = lock;
               VarHandle.storeStoreFence();
               counters.set(counter);

               Object result;
               try {
                  result = chain.proceed();
               } catch (Throwable error) {
                  // The outer counter is restored first, so it is back even if the cleanup below
                  // fails.
                  counters.set(previous);
                  try {
                     Object mapValue = mapField.get(thisObject);
                     Map map;
                     if (mapValue instanceof Map) {
                        map = (Map) mapValue;
                     } else {
                        map = null;
                     }

                     // If the field is not a Map, the key counts as still tracked and nothing is
                     // released.
                     boolean stillTracked = map != null ? map.containsKey(key) : true;
                     // count is read and then reset to 0. For example, with count 3 and the key
                     // missing from the map, the loop runs three times but releases only while
                     // isHeld is true, and calls environment.produce() after each release.
                     int count = counter.count;
                     counter.count = 0;
                     if (!stillTracked) {
                        for (int index = 0; index < count; index++) {
                           WifiManager.MulticastLock heldLock = counter.lock;
                           if (heldLock.isHeld()) {
                              heldLock.release();
                              hooker.environment.produce();
                           }
                        }
                     }
                  } catch (Exception cleanupError) {
                     // Cleanup failures are only logged, so the original error from the call is
                     // still what propagates.
                     errorHandler.log("error", cleanupError, null);
                  } catch (LinkageError cleanupError) {
                     errorHandler.log("error", cleanupError, null);
                  }
                  throw error;
               }

               counters.set(previous);
               try {
                  Object mapValue = mapField.get(thisObject);
                  Map map;
                  if (mapValue instanceof Map) {
                     map = (Map) mapValue;
                  } else {
                     map = null;
                  }

                  if (map != null) {
                     map.containsKey(key);
                  }
                  // On success, the counter is reset without releasing anything.
                  counter.count = 0;
               } catch (Exception cleanupError) {
                  errorHandler.log("error", cleanupError, null);
               } catch (LinkageError cleanupError) {
                  errorHandler.log("error", cleanupError, null);
               }
               return result;
            }
            default -> {
               // Scan cleanup: exposes the scanner and its callbacks to nested hooks while the call runs.
               TargetHooker hooker = (TargetHooker) this.target;
               HookEnvironment environment = hooker.environment;
               HookErrorHandler errorHandler = hooker.errorHandler;
               ThreadLocal sessions = (ThreadLocal) this.receiverClass;
               Field scannerField = (Field) this.hookMethod;
               Field callbacksField = (Field) this.originalMethod;

               // session stays null unless the receiver holds a BluetoothLeScanner and a
               // Collection of at most 256 items, all of them ScanCallback. A null element also
               // fails the check.
               ScanSession session = null;
               try {
                  Object scannerValue = scannerField.get(chain.getThisObject());
                  BluetoothLeScanner scanner;
                  if (scannerValue instanceof BluetoothLeScanner) {
                     scanner = (BluetoothLeScanner) scannerValue;
                  } else {
                     scanner = null;
                  }

                  Object callbacksValue = callbacksField.get(chain.getThisObject());
                  Collection callbacks;
                  if (callbacksValue instanceof Collection) {
                     callbacks = (Collection) callbacksValue;
                  } else {
                     callbacks = null;
                  }

                  if (scanner != null && callbacks != null && callbacks.size() <= 256) {
                     boolean onlyCallbacks = true;
                     for (Object item : callbacks) {
                        if (!(item instanceof ScanCallback)) {
                           onlyCallbacks = false;
                           break;
                        }
                     }

                     if (onlyCallbacks) {
                        // The first pass already proved every item is a ScanCallback, so this copy
                        // keeps all of them in order.
                        ArrayList<ScanCallback> callbackList = new ArrayList<>();
                        for (Object item : callbacks) {
                           if (item instanceof ScanCallback) {
                              callbackList.add((ScanCallback) item);
                           }
                        }
                        session = new ScanSession(scanner, callbackList);
                     }
                  }
               } catch (Exception error) {
                  // Reflection failures are logged, and the call then runs without a session.
                  errorHandler.log("error", error, null);
               } catch (LinkageError error) {
                  errorHandler.log("error", error, null);
               }

               if (session == null) {
                  return chain.proceed();
               }

               // The outer session is saved so that nested cleanups restore it instead of
               // clobbering it.
               ScanSession previous = (ScanSession) sessions.get();
               sessions.set(session);

               Object result;
               try {
                  result = chain.proceed();
               } catch (Throwable error) {
                  // The outer session is restored, or the slot is removed when there was none, so
                  // no stale session stays on the thread.
                  if (previous == null) {
                     sessions.remove();
                  } else {
                     sessions.set(previous);
                  }

                  // A positive scanCount logs cleanup_partial with lastError. Otherwise a positive
                  // errorCount calls environment.produce(), and if both are zero nothing is
                  // reported. The success path below applies the same rule.
                  if (session.scanCount <= 0) {
                     if (session.errorCount > 0) {
                        environment.produce();
                     }
                  } else {
                     errorHandler.log("cleanup_partial", session.lastError, null);
                  }
                  throw error;
               }

               if (previous == null) {
                  sessions.remove();
               } else {
                  sessions.set(previous);
               }

               if (session.scanCount > 0) {
                  errorHandler.log("cleanup_partial", session.lastError, null);
               } else if (session.errorCount > 0) {
                  environment.produce();
               }
               return result;
            }
         }
      } catch (Throwable thrown) {
         // This keeps the original throwable type without declaring checked exceptions on
         // intercept.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked or not, without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable is thrown as is. The RuntimeException return
      // type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
