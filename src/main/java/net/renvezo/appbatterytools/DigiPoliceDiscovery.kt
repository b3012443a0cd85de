/*
 * Finds, by bytecode matching inside an APK, a Service subclass that uses two fixed strings. It
 * then follows that service's onStartCommand to a three-argument location registration call and
 * finds the matching removal method on the same class. It rejects the APK if the service's
 * onDestroy already calls that removal method. It returns the discovered class and method names,
 * plus a flag telling whether one of the given APKs holds a libapp.so matching a fixed SHA-256
 * digest. A step that finds zero or several candidates throws.
 */
package net.renvezo.appbatterytools

import android.os.Build
import java.lang.reflect.Modifier
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.luckypray.dexkit.DexKitBridge

object DigiPoliceDiscovery {
    fun explore(apk: String, files: List<String>): Map<String, String> {
        // DexKit's native library is loaded here, before the bridge is created; use closes the
        // bridge when the block ends.
        System.loadLibrary("dexkit")
        DexKitBridge.create(apk).use { bridge ->
            bridge.setThreadNum(2)
            val service =
                bridge.findClass {
                    matcher {
                        superClass("android.app.Service")
                        usingStrings(
                            listOf(
                                "エリア通知を送信するために位置情報を取得します。",
                                "位置情報受信",
                            ),
                        )
                    }
                }.singleOrNull() ?: error("Area service contract is not unique")
            val command =
                service.methods.single {
                    it.name == "onStartCommand" &&
                        it.returnTypeName == "int" &&
                        it.paramTypeNames == listOf("android.content.Intent", "int", "int") &&
                        !Modifier.isStatic(it.modifiers)
                }
            val register =
                command.invokes.filter {
                    it.paramTypeNames.size == 3 &&
                        it.paramTypeNames.first() == "com.google.android.gms.location.LocationRequest" &&
                        it.paramTypeNames.last() == "android.os.Looper" &&
                        !Modifier.isStatic(it.modifiers)
                }.distinctBy { it.descriptor }.single()
            // The middle parameter type of the registration method is the callback class name; for
            // (LocationRequest, X, Looper) it is X.
            val callback = register.paramTypeNames[1]

            val callbackClass =
                bridge.getClassData(callback)
                    ?: error("Missing callback")
            // Confirms the callback type declares a void method taking a single LocationResult
            // before its name is used further.
            check(
                callbackClass.methods.any {
                    it.paramTypeNames == listOf("com.google.android.gms.location.LocationResult") &&
                        it.returnTypeName == "void"
                },
            ) { "Unexpected callback contract" }

            // Searched on the class that declares the registration method: it takes only the
            // callback, returns the same type as registration, and references both listener
            // messages.
            val remove =
                checkNotNull(register.declaredClass)
                    .methods
                    .single {
                        it.paramTypeNames == listOf(callback) &&
                            it.returnTypeName == register.returnTypeName &&
                            !Modifier.isStatic(it.modifiers) &&
                            it.usingStrings.containsAll(
                                listOf("Listener must not be null", "Listener type must not be empty"),
                            )
                    }

            // The service must not already unregister its location callback in onDestroy.
            val existingContract =
                service.methods.any { method ->
                    method.name == "onDestroy" &&
                        method.paramTypeNames.isEmpty() &&
                        method.invokes.any { it.descriptor == remove.descriptor }
                }
            check(!existingContract) { "Upstream service already removes its location callback" }
            // task holds the registration return type, which the removal method was required to
            // share.
            return mapOf(
                "area_guard" to if (reviewedSettings(files)) "reviewed" else "unreviewed",
                "service" to service.name,
                "client" to register.declaredClassName,
                "register" to register.name,
                "remove" to remove.name,
                "callback" to callback,
                "task" to register.returnTypeName,
            )
        }
    }

    // Compares the SHA-256 of the first APK's native libapp.so for the primary ABI with a known build.
    private fun reviewedSettings(apks: List<String>): Boolean {
        // Only the device's first listed ABI is checked, so a libapp.so present only under another
        // ABI directory is never hashed.
        val abi = Build.SUPPORTED_ABIS.first()
        val entry = "lib/$abi/libapp.so"
        for (apk in apks) {
            // APKs are opened in order and those lacking the entry are skipped via return@use. The
            // first APK that has it decides the result alone, even on a mismatch.
            ZipFile(apk).use { zip ->
                val item = zip.getEntry(entry) ?: return@use
                val digest = MessageDigest.getInstance("SHA-256")
                zip.getInputStream(item).use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        // Only the bytes actually read are hashed, since a read may fill the
                        // buffer only partly.
                        digest.update(buffer, 0, size)
                    }
                }
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character string to compare with the constant.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                return actual == "ba39095c548613bbfa03a418e5b3a06d874585936c007ee18402cf01e2af85a5"
            }
        }
        // Reached when no APK in the list has the entry, including an empty list.
        return false
    }
}
