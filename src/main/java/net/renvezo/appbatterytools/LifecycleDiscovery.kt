/*
 * Finds, by bytecode shape, the members of two specific apps that a lifecycle hook needs, and
 * returns their descriptors as a string map tagged with a "contract" name. explore picks the
 * search by package name. Each search starts from a method found through its string constants,
 * then walks to the declaring class, its fields, callers, superclass and callees. Every step uses
 * single, checkNotNull or check, so any mismatch throws instead of returning a partial map.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.MethodData

object LifecycleDiscovery {

    /**
     * True when this method's body invokes a method with the given declaring class name and method
     * name, whatever its signature.
     */
    private fun MethodData.calls(type: String, name: String) =
        invokes.any { it.declaredClassName == type && it.name == name }

    /**
     * Unknown packages throw IllegalStateException.
     */
    fun explore(packageName: String, bridge: DexKitBridge): Map<String, String> =
        when (packageName) {
            "app.landrop.landrop_flutter" -> landrop(bridge)
            "com.samsung.android.mcfds" -> continuity(bridge)
            else -> error("Unknown lifecycle target")
        }

    private fun continuity(bridge: DexKitBridge): Map<String, String> {
        // The stop method takes no arguments, returns void, uses both strings, calls
        // BluetoothLeScanner.stopScan and shuts down an executor with shutdownNow.
        val stopScan = bridge.findMethod {
            matcher { usingStrings(listOf("BleScanner", "stopScan")) }
        }.single {
            it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void" &&
                it.calls("android.bluetooth.le.BluetoothLeScanner", "stopScan") &&
                it.invokes.any { call ->
                    call.name == "shutdownNow" &&
                        call.paramTypeNames.isEmpty() &&
                        call.returnTypeName == "java.util.List" &&
                        call.declaredClassName in setOf(
                            "java.util.concurrent.ExecutorService",
                            "java.util.concurrent.ScheduledExecutorService"
                        )
                }
        }
        val owner = checkNotNull(stopScan.declaredClass)
        // The owner must have exactly one BluetoothLeScanner field.
        val scanner = owner.fields.single {
            it.typeName == "android.bluetooth.le.BluetoothLeScanner"
        }
        // stopScan may touch the same field several times, so entries are deduplicated by
        // descriptor before a single ArrayList field declared on the owner is required.
        val callbacks = stopScan.usingFields
            .map { it.field }
            .distinctBy { it.descriptor }
            .single {
                it.declaredClassName == owner.name &&
                    it.typeName == "java.util.ArrayList"
            }
        // Confirms that the owner also starts scans on the scanner type, so the found class drives
        // both starting and stopping.
        val start = owner.methods.any { it.calls(scanner.typeName, "startScan") }
        check(start)
        return mapOf(
            "contract" to "continuity-complete-stop-batch",
            "continuity_stop" to stopScan.descriptor,
            "continuity_scanner_field" to scanner.descriptor,
            "continuity_callbacks_field" to callbacks.descriptor
        )
    }

    private fun landrop(bridge: DexKitBridge): Map<String, String> {
        // The start method references the discovery string, takes no arguments, returns void and
        // must acquire a MulticastLock.
        val start = bridge.findMethod {
            matcher {
                usingStrings(listOf("app.landrop.landrop_flutter.discovery"))
            }
        }.single { it.paramTypeNames.isEmpty() && it.returnTypeName == "void" }
        val acquire = start.calls(
            "android.net.wifi.WifiManager\$MulticastLock",
            "acquire"
        )
        check(acquire)
        val owner = checkNotNull(start.declaredClass)
        // Only the instance MulticastLock field is accepted; static locks are excluded.
        val lock = owner.fields.single {
            it.typeName == "android.net.wifi.WifiManager\$MulticastLock" &&
                !Modifier.isStatic(it.modifiers)
        }
        val release = owner.methods.any {
            it.calls(lock.typeName, "release")
        }
        // The contract requires that no method of the owner ever releases the lock.
        check(!release)
        // The stop counterpart is the owner's only one-argument void method that calls start; its
        // parameter type is the class holding the FlutterJNI field.
        val stop = start.callers.single {
            it.declaredClassName == owner.name &&
                it.paramTypeNames.size == 1 &&
                it.returnTypeName == "void"
        }
        val jniHolder = checkNotNull(bridge.getClassData(stop.paramTypeNames.single()))
        val jni = jniHolder.fields.single {
            it.typeName == "io.flutter.embedding.engine.FlutterJNI"
        }
        // finish is the no-argument void method on that holder that detaches FlutterJNI from
        // native code.
        val finish = jniHolder.methods.single {
            it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void" &&
                it.calls(
                    jni.typeName,
                    "detachFromNativeAndReleaseResources"
                )
        }
        // onDestroy and the boolean policy method tied to "destroy_engine_with_activity" are
        // looked up on the owner's direct superclass.
        val service = checkNotNull(owner.superClass)
        val destroy = service.methods.single {
            it.name == "onDestroy" &&
                it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void"
        }
        val policy = service.methods.single {
            it.usingStrings.contains("destroy_engine_with_activity") &&
                it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "boolean"
        }
        // The controller is the one call from onDestroy whose own body invokes finish; delegate is
        // the service field of that controller's type.
        val controller = destroy.invokes.single { call ->
            call.invokes.any { it.descriptor == finish.descriptor }
        }
        val delegate = service.fields.single {
            it.typeName == controller.declaredClassName
        }
        val engine = checkNotNull(controller.declaredClass).fields.single {
            it.typeName == jniHolder.name
        }
        // The controller must consult the policy, matched either by exact descriptor or, when the
        // call is declared on another class, by name, parameters and boolean return.
        check(controller.invokes.any { call ->
            call.descriptor == policy.descriptor ||
                (
                    call.name == policy.name &&
                        call.paramTypeNames == policy.paramTypeNames &&
                        call.returnTypeName == "boolean"
                    )
        })
        // isAttached must be a non-native method on FlutterJNI.
        val attached = checkNotNull(bridge.getClassData(jni.typeName)).methods.single {
            it.name == "isAttached" &&
                it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "boolean" &&
                !Modifier.isNative(it.modifiers)
        }
        return mapOf(
            "contract" to "landrop-finished-engine-lock",
            "landrop_lock_field" to lock.descriptor,
            "landrop_destroy" to destroy.descriptor,
            "landrop_owner_policy" to policy.descriptor,
            "landrop_delegate_field" to delegate.descriptor,
            "landrop_engine_field" to engine.descriptor,
            "landrop_jni_field" to jni.descriptor,
            "landrop_attached" to attached.descriptor
        )
    }
}
