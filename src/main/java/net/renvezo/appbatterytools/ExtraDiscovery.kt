/*
 * Finds specific methods and fields inside chosen Android apps by searching their bytecode with
 * DexKit, and returns their descriptors in a string map keyed by role, plus a "contract" entry
 * naming the handling that applies. explore answers four packages with a fixed contract-only map
 * and never opens the APK for them. For the rest it loads the native dexkit library, opens a
 * bridge over the APK, and hands that bridge to a finder chosen by package name, either a private
 * one here or another discovery object. Finders narrow candidates with single and check, so zero
 * or several matches throws instead of yielding a partial map.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge

object ExtraDiscovery {
    /**
     * Any package not listed throws IllegalStateException through error; framework is passed on
     * only for com.samsung.android.sead.
     */
    fun explore(
        packageName: String,
        apk: String,
        framework: String = "/system/framework/framework.jar",
    ): Map<String, String> {
        if (packageName == "com.govee.home") {
            return mapOf("contract" to "android-ble-wifi")
        } else if (packageName == "co.candyhouse.sesame2") {
            return mapOf("contract" to "android-ble-wifi")
        } else if (packageName == "jp.kamesan.android.multiple_picture_wallpaper_2") {
            return mapOf("contract" to "android-wallpaper-trim")
        } else if (packageName == "com.pryshedko.mtisland") {
            return mapOf("contract" to "android-widget-preview")
        }
        // The native library is loaded before DexKitBridge.create, since the bridge runs its
        // searches in that native code.
        System.loadLibrary("dexkit")
        // use closes the bridge even when a finder throws, and the value of the when expression
        // becomes the result.
        return DexKitBridge.create(apk).use { bridge ->
            bridge.setThreadNum(2)
            when (packageName) {
                "com.microsoft.appmanager" -> windows(bridge)
                "com.tplink.iot" -> CleanupDiscovery.explore(packageName, bridge)
                "com.adamrocker.android.input.simeji" ->
                    CleanupDiscovery.explore(packageName, bridge)
                "com.sec.android.app.samsungapps" -> GalaxyStoreDiscovery.explore(bridge)
                "app.landrop.landrop_flutter" -> LifecycleDiscovery.explore(packageName, bridge)
                "rakkashin.earpieceeq" -> equalizer(bridge)
                "wni.WeathernewsTouch.jp" -> CleanupDiscovery.explore(packageName, bridge)
                "com.samsung.android.oneconnect" ->
                    CleanupDiscovery.explore(packageName, bridge)
                "com.samsung.android.sead" ->
                    CameraWorkerDiscovery.explore(bridge, framework)
                "com.eco.global.app" -> ecovacs(bridge)
                "com.samsung.android.mcfds" -> LifecycleDiscovery.explore(packageName, bridge)
                else -> error("Unknown target")
            }
        }
    }

    fun windows(bridge: DexKitBridge): Map<String, String> {
        // The database accessor is an instance method that references "beacon_database", takes
        // exactly one Context parameter and returns a value.
        val database =
            bridge.findMethod { matcher { usingStrings("beacon_database") } }
                .single {
                    it.paramTypeNames == listOf("android.content.Context") &&
                        it.returnTypeName != "void" && !Modifier.isStatic(it.modifiers)
                }
        val connection =
            bridge.findClass {
                    matcher {
                        usingStrings(
                            "keepalive.mtutimeoutmultiplier",
                            "open.timeout",
                        )
                    }
                }
                .single { type ->
                    type.methods.any {
                        it.name == "OnOpened" &&
                            it.paramTypeNames.size == 1 &&
                            it.returnTypeName == "void"
                    }
                }
        val opened =
            connection.methods.single {
                it.name == "OnOpened" &&
                    it.paramTypeNames.size == 1 &&
                    it.returnTypeName == "void" &&
                    it.invokes.any { call ->
                        call.declaredClassName == "java.util.concurrent.CompletableFuture" &&
                            call.name == "complete"
                    }
            }
        val openTask =
            opened.invokes
                .distinctBy { it.descriptor }
                .single {
                    it.declaredClassName == connection.name &&
                        it.paramTypeNames.isEmpty() &&
                        it.returnTypeName == "java.util.concurrent.CompletableFuture"
                }
        val client =
            checkNotNull(bridge.getClassData(opened.paramTypeNames.single()))
        check(Modifier.isInterface(client.modifiers))
        val close =
            client.methods.single {
                it.name == "Close" && it.paramTypeNames.isEmpty() && it.returnTypeName == "void"
            }
        val abstractConnection =
            checkNotNull(
                bridge.getClassData(
                    opened.invokes
                        .single {
                            it.name == "<init>" &&
                                it.paramTypeNames.size == 2 &&
                                it.paramTypeNames.last() == client.name
                        }
                        .declaredClassName
                )
            )
        // result_data is the only non-static, no-argument method returning Object on the
        // superclass of that connection class.
        val request =
            checkNotNull(abstractConnection.superClass)
                .methods.single {
                it.paramTypeNames.isEmpty() &&
                    it.returnTypeName == "java.lang.Object" &&
                    !Modifier.isStatic(it.modifiers)
            }
        return mapOf(
            "contract" to "windows-resources",
            "database" to database.descriptor,
            "opened" to opened.descriptor,
            "opened_future" to openTask.descriptor,
            "result_data" to request.descriptor,
            "client_close" to close.descriptor,
        )
    }

    fun equalizer(bridge: DexKitBridge): Map<String, String> {
        val identity =
            bridge.findMethod {
                    matcher { usingStrings("SHA-256", "name:") }
                }
                .single {
                    it.paramTypeNames == List(3) { "java.lang.String" } &&
                        it.returnTypeName == "java.lang.String"
                }
        // Calling MessageDigest.digest confirms the match; if no such call exists, check throws
        // and discovery stops.
        check(
            identity.invokes.any {
                it.declaredClassName == "java.security.MessageDigest" &&
                    it.name == "digest"
            }
        )
        val select =
            checkNotNull(identity.declaredClass)
                .methods.single {
                it.returnTypeName == "boolean" &&
                    it.paramTypeNames.firstOrNull() == "android.content.Context" &&
                    it.usingStrings.containsAll(
                        listOf("[0-9a-f]{64}", "route_active", "profile_initialized")
                    )
            }
        return mapOf(
            "contract" to "eq-route-computation",
            "eq_identity" to identity.descriptor,
            "eq_select" to select.descriptor,
        )
    }

    fun ecovacs(bridge: DexKitBridge): Map<String, String> {
        // Exactly one class may reference both the mDNS tag and the "already null" message, and it
        // must hold the lock, controller and lifecycle methods.
        val controllerOwner =
            bridge.findClass { matcher { usingStrings("ecoiot_matter_mdns", "ChipDeviceController already null") } }
                .single()
        val matterLock =
            controllerOwner.fields.single {
                // The lock and the controller must each be the single static field of their type
                // on that owner class.
                it.typeName == "android.net.wifi.WifiManager\$MulticastLock" &&
                    Modifier.isStatic(it.modifiers)
            }
        val controller =
            controllerOwner.fields.single {
                it.typeName == "chip.devicecontroller.ChipDeviceController" &&
                    Modifier.isStatic(it.modifiers)
            }
        val initialize =
            controllerOwner.methods.single {
                it.paramTypeNames == listOf("android.content.Context") &&
                    it.returnTypeName == "void" &&
                    it.usingStrings.contains("ecoiot_matter_mdns")
            }
        val create =
            controllerOwner.methods.single {
                // create must return the controller field's type, which ties it to the field found
                // above.
                it.paramTypeNames == listOf("android.content.Context") &&
                    it.returnTypeName == controller.typeName &&
                    it.usingStrings.contains("Matter controller not configured. Call MatterCloudControllerBootstrap.ensureReady() first (LAN/Matter mode).")
            }
        val destroy =
            controllerOwner.methods.single {
                it.paramTypeNames.isEmpty() &&
                    it.returnTypeName == "void" &&
                    it.usingStrings.contains("ChipDeviceController already null")
            }
        // destroy must call stopDnssd and must make no call to release on the MulticastLock type;
        // if either condition fails, check throws.
        check(destroy.invokes.any { it.name == "stopDnssd" })
        check(destroy.invokes.none { it.name == "release" && it.declaredClassName == matterLock.typeName })
        return mapOf(
            "contract" to "ecovacs-matter",
            "matter_lock" to matterLock.descriptor,
            "matter_controller" to controller.descriptor,
            "matter_initialize" to initialize.descriptor,
            "matter_create" to create.descriptor,
            "matter_destroy" to destroy.descriptor,
        )
    }
}
