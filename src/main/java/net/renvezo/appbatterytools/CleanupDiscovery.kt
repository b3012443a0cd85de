/*
 * Picks a per-app routine by package name; each searches that app's dex through DexKit and returns
 * a string map of descriptors with a "contract" key naming the matched shape. Each routine finds
 * an anchor class or method by the string constants it uses. It then narrows candidates by
 * signature and by the methods they invoke, and confirms the surrounding structure with check. Any
 * mismatch throws, from single on zero or several matches or from a failed check or checkNotNull,
 * so a caller gets a complete map or an exception, never a partial result.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.MethodData

// Locates the cleanup-relevant methods and fields of each supported app by dex structure.
object CleanupDiscovery {
    private const val MULTICAST =
        "android.net.wifi.WifiManager\$MulticastLock"

    /**
     * Any package not listed throws IllegalStateException through error, so callers get no empty
     * map for unsupported apps.
     */
    fun explore(packageName: String, bridge: DexKitBridge): Map<String, String> =
        when (packageName) {
            "com.samsung.android.oneconnect" -> smartThings(bridge)
            "com.tplink.iot" -> tapo(bridge)
            "com.adamrocker.android.input.simeji" -> simeji(bridge)
            "wni.WeathernewsTouch.jp" -> weather(bridge)
            else -> error("Unknown cleanup target")
        }

    /**
     * Compares only the declaring class name and method name, so every overload of that name
     * counts as a match.
     */
    private fun calls(method: MethodData, owner: String, name: String) =
        method.invokes.any { it.declaredClassName == owner && it.name == name }

    private fun tapo(bridge: DexKitBridge): Map<String, String> {
        // single throws unless exactly one class uses this string.
        val owner = bridge.findClass {
            matcher { usingStrings(listOf("chipBrowseMulticastLock")) }
        }.single()
        // Exactly one instance field of the lock type must exist; a static one is ignored.
        val lock = owner.fields.single {
            it.typeName == MULTICAST && !Modifier.isStatic(it.modifiers)
        }
        val callbacks = owner.fields.single {
            it.typeName == "java.util.HashMap" &&
                !Modifier.isStatic(it.modifiers)
        }

        // Only the first three parameter types are fixed and the fourth may be any type; the
        // method must both acquire the lock and start NSD discovery.
        val start = owner.methods.single { method ->
            method.paramTypeNames.size == 4 &&
                method.paramTypeNames.take(3) ==
                listOf(
                    "java.lang.String",
                    "long",
                    "long",
                ) &&
                method.returnTypeName == "void" &&
                calls(method, MULTICAST, "acquire") &&
                calls(
                    method,
                    "android.net.nsd.NsdManager",
                    "discoverServices",
                )
        }
        // The start method must not release the lock itself.
        check(!calls(start, MULTICAST, "release"))
        // Ties the start method to the exact lock field found above by comparing descriptors
        // rather than types.
        check(start.usingFields.any { it.field.descriptor == lock.descriptor })
        check(start.usingFields.any { it.field.descriptor == callbacks.descriptor })
        // Requires a separate teardown method in the same class that releases the lock together
        // with stopping discovery.
        check(owner.methods.any {
            calls(it, MULTICAST, "release") &&
                calls(
                    it,
                    "android.net.nsd.NsdManager",
                    "stopServiceDiscovery",
                )
        })
        return mapOf(
            "contract" to "tapo-failed-mdns-acquisition",
            "tapo_start" to start.descriptor,
            "tapo_lock" to lock.descriptor,
            "tapo_callbacks" to callbacks.descriptor,
        )
    }

    private fun simeji(bridge: DexKitBridge): Map<String, String> {
        // Among methods using the string, exactly one must be static, parameterless and void.
        val report = bridge.findMethod {
            matcher { usingStrings(listOf("anr_reports")) }
        }.single {
            it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void" &&
                Modifier.isStatic(it.modifiers)
        }
        // Collects every method invoked by report's same-class callers; distinctBy keeps single
        // from failing when two callers invoke the same method.
        val scheduler = report.callers
            .filter { it.declaredClassName == report.declaredClassName }
            .flatMap { it.invokes }
            .distinctBy { it.descriptor }
            .single {
                // The candidate must schedule at a fixed rate and use the literal 500 somewhere in
                // its body.
                it.paramTypeNames.isEmpty() &&
                    it.returnTypeName == "void" &&
                    Modifier.isStatic(it.modifiers) &&
                    calls(
                        it,
                        "java.util.concurrent.ScheduledExecutorService",
                        "scheduleAtFixedRate",
                    ) &&
                    it.usingNumbers.any { number ->
                        number.longValue() == 500L
                    }
            }
        // declaredClass may be null, and checkNotNull throws in that case before the class's
        // methods are searched.
        check(checkNotNull(scheduler.declaredClass).methods.any {
            calls(
                it,
                "android.app.ActivityManager",
                "getProcessesInErrorState",
            )
        })
        return mapOf(
            "contract" to "simeji-sdk-anr-polling",
            "simeji_schedule" to scheduler.descriptor,
        )
    }

    private fun weather(bridge: DexKitBridge): Map<String, String> {
        // The format string anchors the search, and the parameterless void overload is taken as
        // the start method.
        val start = bridge.findMethod {
            matcher {
                usingStrings(
                    listOf("WxBeacon2の定期受信間隔: %d sec")
                )
            }
        }.single {
            it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void"
        }
        check(
            calls(start, "java.util.Timer", "scheduleAtFixedRate")
        )

        // Of all fields start reads or writes, exactly one Timer field declared on start's own
        // class must exist.
        val field = start.usingFields
            .map { it.field }
            .distinctBy { it.descriptor }
            .single {
                it.typeName == "java.util.Timer" &&
                    it.declaredClassName == start.declaredClassName
            }

        // Stop purges that same timer field without cancelling it, and exactly one such method is
        // allowed.
        val stop = checkNotNull(start.declaredClass).methods.single {
            it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void" &&
                calls(it, "java.util.Timer", "purge") &&
                !calls(it, "java.util.Timer", "cancel") &&
                it.usingFields.any {
                    use -> use.field.descriptor == field.descriptor
                }
        }
        // At least two callers of stop must live in start's class, or discovery fails.
        check(
            stop.callers.count {
                it.declaredClassName == start.declaredClassName
            } >= 2
        )
        return mapOf(
            "contract" to "weather-owned-timer",
            "weather_stop" to stop.descriptor,
            "weather_timer_field" to field.descriptor,
        )
    }

    private fun smartThings(
        bridge: DexKitBridge,
    ): Map<String, String> {
        // Both strings must appear in the method, and its only parameter is the emitter.
        val subscribe = bridge.findMethod {
            matcher {
                usingStrings(
                    listOf(
                        "[Diagnostics] DiscoveryModelCore",
                        "invalid IPv4, ",
                    )
                )
            }
        }.single { method ->
            method.paramTypeNames ==
                listOf("io.reactivex.FlowableEmitter") &&
                method.returnTypeName == "void"
        }

        check(
            calls(
                subscribe,
                "android.net.wifi.WifiManager",
                "createMulticastLock",
            )
        )
        check(calls(subscribe, MULTICAST, "acquire"))
        check(
            calls(
                subscribe,
                "io.reactivex.FlowableEmitter",
                "setCancellable",
            )
        )
        // The lock is handed off, so the subscribe method itself must not release it.
        check(!calls(subscribe, MULTICAST, "release"))

        // The lock field is matched by type alone and may be declared on another class.
        val lock = subscribe.usingFields
            .map { it.field }
            .distinctBy { it.descriptor }
            .single { it.typeName == MULTICAST }
        // Keeps instance fields of subscribe's own class typed as the lock's declaring class or as
        // Object; 1 to 4 such fields are accepted.
        val owners = subscribe.usingFields
            .map { it.field }
            .distinctBy { it.descriptor }
            .filter { field ->
                field.declaredClassName ==
                    subscribe.declaredClassName &&
                    !Modifier.isStatic(field.modifiers) &&
                    field.typeName in listOf(
                        lock.declaredClassName,
                        "java.lang.Object",
                    )
            }
        check(owners.size in 1..4)

        // The match is a concrete void method taking a Cancellable on a class that implements
        // FlowableEmitter, so abstract interface declarations are excluded.
        val cancellable = bridge.findMethod {
            matcher {
                paramTypes("io.reactivex.functions.Cancellable")
                returnType("void")
            }
        }.single { method ->
            !Modifier.isAbstract(method.modifiers) &&
                method.declaredClass?.interfaces?.any {
                    it.name == "io.reactivex.FlowableEmitter"
                } == true
        }

        // Several owner fields travel as one value, with descriptors joined by newlines.
        return mapOf(
            "contract" to "smartthings-mdns-handoff",
            "smart_subscribe" to subscribe.descriptor,
            "smart_owner_fields" to
                owners.joinToString("\n") { it.descriptor },
            "smart_lock" to lock.descriptor,
            "smart_cancellable" to cancellable.descriptor,
        )
    }
}
