/*
 * Uses a DexKit bridge over the Galaxy Store code to find slot-banner playback methods by their
 * call, field and signature patterns rather than by names. It starts from the named wrapper class,
 * takes the player module type from its getPlayer return, and finds an int-taking method that
 * builds the wrapper. That method's class is the holder; the holder's release method leads to the
 * registry field, play, state and helper methods, and from those to stop, prepare and load. Every
 * lookup goes through checkNotNull, check or single, so a missing or ambiguous match throws
 * instead of returning a partial map.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.MethodData

object GalaxyStoreDiscovery {
    /**
     * Public, and also the starting class for the reachability check.
     */
    const val MAIN = "com.sec.android.app.samsungapps.slotpage.GalaxyAppsMainActivity"

    private const val WRAPPER = "com.sec.android.app.samsungapps.slotpage.ExoPlayer"
    private const val VIEW = "com.google.android.exoplayer2.ui.PlayerView"

    @Suppress("DEPRECATION")
    fun explore(bridge: DexKitBridge): Map<String, String> {
        val wrapper = checkNotNull(bridge.getClassData(WRAPPER))
        val getPlayer = wrapper.methods.single { it.name == "getPlayer" && it.paramTypeNames.isEmpty() }
        // A shape check only; getPlayerView's descriptor is not returned.
        check(wrapper.methods.count {
            it.name == "getPlayerView" && it.paramTypeNames.isEmpty() && it.returnTypeName == VIEW
        } == 1)
        // The player module is whatever class getPlayer returns.
        val module = checkNotNull(bridge.getClassData(getPlayer.returnTypeName))
        // Candidates contain Kotlin's cast-failure message for PlayerView and are narrowed to the
        // one (int)void method that constructs the wrapper from (PlayerView, module).
        val init = bridge.findMethod {
            matcher { usingStrings(listOf("null cannot be cast to non-null type $VIEW")) }
        }.single { method ->
            method.paramTypeNames == listOf("int") &&
                method.returnTypeName == "void" &&
                method.invokes.any {
                    it.declaredClassName == WRAPPER &&
                        it.name == "<init>" &&
                        it.paramTypeNames == listOf(VIEW, module.name)
                }
        }
        val holder = checkNotNull(init.declaredClass)
        // Release is recognised by calling both getPlayer and AudioManager.abandonAudioFocus with
        // no arguments.
        val release = holder.methods.single { method ->
            method.paramTypeNames.isEmpty() &&
                method.returnTypeName == "void" &&
                method.invokes.any { it.descriptor == getPlayer.descriptor } &&
                method.invokes.any {
                    it.declaredClassName == "android.media.AudioManager" && it.name == "abandonAudioFocus"
                }
        }
        // distinctBy keeps a field that init reads and writes from counting twice. Otherwise
        // single would fail on a duplicate rather than a real ambiguity.
        val registry = init.usingFields.map { it.field }.distinctBy { it.descriptor }.single { field ->
            field.declaredClassName == holder.name &&
                field.typeName == "java.util.HashMap" &&
                Modifier.isStatic(field.modifiers) &&
                Modifier.isFinal(field.modifiers) &&
                release.usingFields.any { it.field.descriptor == field.descriptor }
        }
        val play = release.invokes.distinctBy { it.descriptor }.single { method ->
            method.declaredClassName == module.name &&
                method.paramTypeNames == listOf("boolean") &&
                method.returnTypeName == "void"
        }
        val state = play.invokes.distinctBy { it.descriptor }.single { method ->
            method.declaredClassName == module.name &&
                method.paramTypeNames.isEmpty() &&
                method.returnTypeName == "int"
        }
        // This helper lies outside the module and is used only to recognise stop and prepare
        // below.
        val prepareExo = play.invokes.distinctBy { it.descriptor }.single { method ->
            method.declaredClassName != module.name &&
                method.paramTypeNames == listOf("int", "boolean") &&
                method.returnTypeName == "int"
        }
        // The no-argument void methods, plus stop(boolean), that call the helper.
        val moduleVoid = module.methods.filter { method ->
            (method.paramTypeNames.isEmpty() || (method.name == "stop" && method.paramTypeNames == listOf("boolean"))) &&
                method.returnTypeName == "void" &&
                method.invokes.any { it.descriptor == prepareExo.descriptor }
        }
        // Of these, stop is the one that reads Collections.EMPTY_LIST.
        val stop = moduleVoid.single { method ->
            method.usingFields.any {
                it.field.declaredClassName == "java.util.Collections" &&
                    it.field.name == "EMPTY_LIST"
            }
        }
        // Prepare is a different candidate that calls a module method taking (int, int, boolean).
        val prepare = moduleVoid.single { method ->
            method.descriptor != stop.descriptor && method.invokes.any {
                it.declaredClassName == module.name &&
                    it.paramTypeNames == listOf("int", "int", "boolean")
            }
        }
        // Load takes a String, calls play and touches the registry.
        val load = holder.methods.single { method ->
            method.paramTypeNames == listOf("java.lang.String") &&
                method.returnTypeName == "void" &&
                method.invokes.any { it.descriptor == play.descriptor } &&
                method.usingFields.any { it.field.descriptor == registry.descriptor }
        }
        val main = checkNotNull(bridge.getClassData(MAIN))
        val resume = main.methods.single { it.name == "onResume" && it.paramTypeNames.isEmpty() }
        // With depth 2, load may be called by GalaxyAppsMainActivity.onResume itself or by an
        // onResume up to two nested hops down.
        check(reachesPlayback(resume, load, depth = 2)) { "Banner not reachable from store resume" }
        return mapOf(
            "contract" to "galaxy-store-slot-playback",
            "store_registry" to registry.descriptor,
            "store_player" to getPlayer.descriptor,
            "store_play" to play.descriptor,
            "store_state" to state.descriptor,
            "store_stop" to stop.descriptor,
            "store_prepare" to prepare.descriptor,
        )
    }

    /**
     * Each invoked method matches if it is the target. It also matches if it is an onResume in
     * either allowed package prefix, depth is above zero, and its own calls reach the target with
     * depth reduced by one. At depth 0 only direct calls count.
     */
    private fun reachesPlayback(origin: MethodData, target: MethodData, depth: Int): Boolean =
        origin.invokes.any { edge ->
            edge.descriptor == target.descriptor ||
                (
                    depth > 0 &&
                        edge.name == "onResume" &&
                        (
                            edge.declaredClassName.startsWith("com.sec.android.app.samsungapps.") ||
                                edge.declaredClassName.startsWith("com.samsung.android.game.cloudgame.sdk.")
                            ) &&
                        reachesPlayback(edge, target, depth - 1)
                    )
        }
}
