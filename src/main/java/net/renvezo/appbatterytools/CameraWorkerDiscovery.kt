/*
 * Uses DexKit to locate a camera close callback in the host dex and a private camera worker
 * executor in the framework, and returns their descriptors as a string map. The host bridge is
 * searched first for the StateCallback onClosed method. framework.jar is then opened in its own
 * bridge, which is closed when done, to find a thread factory that names its threads. From there
 * it finds the static ThreadFactory field of CameraDeviceImpl and the instance Executor field
 * built from it. Each step uses single or check, so a missing or ambiguous match throws instead of
 * yielding a partial map.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge

internal object CameraWorkerDiscovery {
    fun explore(host: DexKitBridge, framework: String): Map<String, String> {
        // Exactly one match must be onClosed(CameraDevice) returning void in a direct subclass of
        // CameraDevice$StateCallback; zero or several matches throw.
        val closed =
            host.findMethod {
                matcher { usingStrings(listOf("Camera Device onClosed")) }
            }.single { method ->
                method.name == "onClosed" &&
                    method.paramTypeNames == listOf("android.hardware.camera2.CameraDevice") &&
                    method.returnTypeName == "void" &&
                    method.declaredClass
                        ?.superClass
                        ?.name == "android.hardware.camera2.CameraDevice\$StateCallback"
            }
        return DexKitBridge.create(framework).use { bridge ->
            bridge.setThreadNum(2)
            // Candidates are newThread(Runnable) methods that reference the executor name string
            // and call Thread.setName.
            val factories =
                bridge.findMethod {
                    matcher { usingStrings(listOf("CameraDeviceExecutor")) }
                }.filter { method ->
                    method.name == "newThread" &&
                        method.paramTypeNames == listOf("java.lang.Runnable") &&
                        method.returnTypeName == "java.lang.Thread" &&
                        method.invokes.any { it.declaredClassName == "java.lang.Thread" && it.name == "setName" }
                }
            // Without the named thread factory the framework has no private camera worker.
            if (factories.isEmpty()) {
                // In this case callers get only the contract key, with no descriptors.
                return@use mapOf("contract" to "sead-private-worker-unavailable")
            }
            val factory = factories.single()
            val device =
                checkNotNull(bridge.getClassData("android.hardware.camera2.impl.CameraDeviceImpl"))
            // CameraDeviceImpl may declare only one static ThreadFactory field.
            val factoryField = device.fields.single { field ->
                field.typeName == "java.util.concurrent.ThreadFactory" &&
                    Modifier.isStatic(field.modifiers)
            }
            // The static initializer must touch that field and construct the found factory class,
            // which ties the field to that factory.
            val constructorUsesFactory =
                device.methods.any { method ->
                    method.name == "<clinit>" &&
                        method.usingFields.any { it.field.descriptor == factoryField.descriptor } &&
                        method.invokes.any { invoked ->
                            invoked.name == "<init>" &&
                                invoked.declaredClassName == factory.declaredClassName
                        }
                }
            check(constructorUsesFactory)
            // The constructor that builds a single-thread executor from the factory field must be
            // unique, and exactly one of the fields it uses must be a final, non-static Executor
            // declared on CameraDeviceImpl.
            val executor =
                device.methods.single { method ->
                    method.name == "<init>" &&
                        method.usingFields.any { it.field.descriptor == factoryField.descriptor } &&
                        method.invokes.any { invoked ->
                            invoked.declaredClassName == "java.util.concurrent.Executors" &&
                                invoked.name == "newSingleThreadExecutor" &&
                                invoked.paramTypeNames == listOf("java.util.concurrent.ThreadFactory")
                        }
                }
                    .usingFields.map { usage -> usage.field }
                    .distinctBy { field -> field.descriptor }
                    .single { field ->
                        field.declaredClassName == device.name &&
                            field.typeName == "java.util.concurrent.Executor" &&
                            Modifier.isFinal(field.modifiers) &&
                            !Modifier.isStatic(field.modifiers)
                    }
            // A parameterless close() must use that executor field and call Executor.execute, or
            // the discovery throws.
            check(
                device.methods.any { method ->
                    method.name == "close" &&
                        method.paramTypeNames.isEmpty() &&
                        method.usingFields.any { it.field.descriptor == executor.descriptor } &&
                        method.invokes.any { invoked ->
                            invoked.declaredClassName == "java.util.concurrent.Executor" &&
                                invoked.name == "execute"
                        }
                },
            )
            // The contract value separates this full result from the unavailable case above.
            mapOf(
                "contract" to "sead-camera-idle-worker",
                "sead_closed" to closed.descriptor,
                "sead_executor_field" to executor.descriptor,
                "sead_factory_field" to factoryField.descriptor,
            )
        }
    }

    const val FRAMEWORK = "/system/framework/framework.jar"
}
