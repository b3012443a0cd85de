/*
 * Builds small APK files for tests from classes described with dexlib2's immutable dex types.
 * method, string, call and type assemble methods, instructions and classes. apk writes the classes
 * as one dex, then packs that dex into a zip as its only entry. digiPolice uses these to build a
 * fixture of a service, a callback and a client whose methods share one parameter list.
 */
package net.renvezo.appbatterytools

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.Opcode
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.iface.instruction.Instruction
import org.jf.dexlib2.immutable.ImmutableClassDef
import org.jf.dexlib2.immutable.ImmutableDexFile
import org.jf.dexlib2.immutable.ImmutableMethod
import org.jf.dexlib2.immutable.ImmutableMethodImplementation
import org.jf.dexlib2.immutable.ImmutableMethodParameter
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference
import org.jf.dexlib2.immutable.reference.ImmutableStringReference

/** APK files made by the tests: a dex of the given classes in a zip, as a target app ships it. */
object TestApks {
    /**
     * The dex access flag for public, given to every class and method built here.
     */
    private const val PUBLIC = 1

    /**
     * The body is the given instructions followed by an appended return-void, so a method with no
     * code, such as onDestroy, gets that one instruction; each body declares 8 registers.
     */
    fun method(owner: String, name: String, params: List<String>, returns: String, vararg code: Instruction) =
        ImmutableMethod(
            owner, name, params.map { ImmutableMethodParameter(it, null, null) }, returns, PUBLIC, null, null,
            ImmutableMethodImplementation(8, code.toList() + ImmutableInstruction10x(Opcode.RETURN_VOID), null, null),
        )

    /**
     * Loads the text into register 0, so each string overwrites the last; the strings are there as
     * constants in the code, not as values used later.
     */
    fun string(text: String) = ImmutableInstruction21c(Opcode.CONST_STRING, 0, ImmutableStringReference(text))

    /**
     * The receiver and each parameter take one register, so the count is params.size + 1 and the
     * first that many of registers 0 to 4 are used: the three-parameter register list uses 4, v0
     * to v3.
     */
    fun call(owner: String, name: String, params: List<String>, returns: String) =
        ImmutableInstruction35c(Opcode.INVOKE_VIRTUAL, params.size + 1, 0, 1, 2, 3, 4, ImmutableMethodReference(owner, name, params, returns))

    /**
     * A class with a superclass and methods only: no interfaces, source file, annotations or
     * fields.
     */
    fun type(name: String, superType: String, vararg methods: ImmutableMethod) =
        ImmutableClassDef(name, PUBLIC, superType, null, null, null, null, methods.toList())

    fun apk(file: File, vararg classes: ImmutableClassDef): File {
        // The dex is written beside the target as its name plus ".dex" (app.apk gives app.apk.dex)
        // and is left on disk afterwards.
        val dex = File(file.parentFile, file.name + ".dex")
        DexFileFactory.writeDexFile(dex.path, ImmutableDexFile(Opcodes.forApi(29), classes.toList()))
        // use closes the stream, which finishes the archive, so the returned file is only complete
        // after this block ends.
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(dex.readBytes())
        }
        return file
    }

    /** An area service, its location client and callback shaped as the DigiPolice discovery looks for them. */
    fun digiPolice(file: File): File {
        val service = "Lcom/example/area/AreaService;"
        val client = "Lcom/example/gms/Client;"
        val callback = "Lcom/example/area/AreaCallback;"
        val task = "Lcom/google/android/gms/tasks/Task;"
        // The same list serves the call in onStartCommand and the client's declared method, so the
        // invoke reference matches a method defined in this dex.
        val register = listOf("Lcom/google/android/gms/location/LocationRequest;", callback, "Landroid/os/Looper;")
        return apk(
            file,
            type(
                service, "Landroid/app/Service;",
                method(
                    service, "onStartCommand", listOf("Landroid/content/Intent;", "I", "I"), "I",
                    string("\u30a8\u30ea\u30a2\u901a\u77e5\u3092\u9001\u4fe1\u3059\u308b\u305f\u3081\u306b\u4f4d\u7f6e\u60c5\u5831\u3092\u53d6\u5f97\u3057\u307e\u3059\u3002"),
                    string("\u4f4d\u7f6e\u60c5\u5831\u53d7\u4fe1"),
                    call(client, "requestLocationUpdates", register, task),
                ),
                method(service, "onDestroy", listOf(), "V"),
            ),
            type(callback, "Ljava/lang/Object;", method(callback, "onLocationResult", listOf("Lcom/google/android/gms/location/LocationResult;"), "V")),
            type(
                client, "Ljava/lang/Object;",
                method(client, "requestLocationUpdates", register, task),
                method(client, "removeLocationUpdates", listOf(callback), task,
                    string("Listener must not be null"), string("Listener type must not be empty")),
            ),
        )
    }
}
