/*
 * Stand-in for DexKit's org.luckypray.dexkit.DexKitBridge, written for this project; only the
 * members the module calls. It reads the APK's (or jar's) classes*.dex with dexlib2 through
 * DexIndex and answers the class and method queries from what the dex really holds; searches run
 * on the calling thread. Kotlin because findClass/findMethod take lambdas with receiver.
 */
package org.luckypray.dexkit

import java.io.Closeable
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.BaseDataList
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.DexIndex
import org.luckypray.dexkit.result.MethodData

class DexKitBridge(apkPath: String) : Closeable {
    private var index: DexIndex? = DexIndex(apkPath)

    /** Accepted for DexKit's sake; the stand-in searches on the calling thread. */
    fun setThreadNum(num: Int) {
        require(num > 0) { "threadNum must be positive" }
    }

    fun findClass(init: FindClass.() -> Unit): BaseDataList<ClassData> = findClass(FindClass().apply(init))

    fun findMethod(init: FindMethod.() -> Unit): BaseDataList<MethodData> = findMethod(FindMethod().apply(init))

    fun findClass(query: FindClass): BaseDataList<ClassData> {
        val matcher = query.matcher
        return BaseDataList(open().classes().filter { matcher == null || matcher.matches(it) })
    }

    fun findMethod(query: FindMethod): BaseDataList<MethodData> {
        val matcher = query.matcher
        val found = BaseDataList<MethodData>()
        for (type in open().classes()) {
            type.methods.filterTo(found) { matcher == null || matcher.matches(it) }
        }
        return found
    }

    /** The class defined in the dex under this Java type name (e.g. "pkg.Outer\$Inner"), or null. */
    fun getClassData(className: String): ClassData? = open().classData(className)

    override fun close() {
        index?.close()
        index = null
    }

    private fun open(): DexIndex = index ?: throw IllegalStateException("DexKitBridge is closed")

    companion object {
        @JvmStatic
        fun create(apkPath: String): DexKitBridge = DexKitBridge(apkPath)
    }
}
