/*
 * Stand-in for DexKit's org.luckypray.dexkit.DexKitBridge, written for this project; only the
 * members the module calls. It reads the APK's (or jar's) classes*.dex with dexlib2 through
 * DexIndex and answers the class and method queries from what the dex really holds; searches run
 * on the calling thread. The shrunk Java callers use D = findClass, E = findMethod,
 * H = getClassData and V (the setThreadNum(2) they make right after construction). Kotlin
 * because findClass/findMethod take lambdas with receiver.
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

    init {
        DexKitCacheBridge.a.add(this)
    }

    /** Accepted for DexKit's sake; the stand-in searches on the calling thread. */
    fun setThreadNum(num: Int) {
        require(num > 0) { "threadNum must be positive" }
    }

    fun V() = setThreadNum(2)

    fun findClass(init: FindClass.() -> Unit): BaseDataList<ClassData> = D(FindClass().apply(init))

    fun findMethod(init: FindMethod.() -> Unit): BaseDataList<MethodData> = E(FindMethod().apply(init))

    fun D(query: FindClass): BaseDataList<ClassData> {
        val matcher = query.a
        return BaseDataList(open().classes().filter { matcher == null || matcher.matches(it) })
    }

    fun E(query: FindMethod): BaseDataList<MethodData> {
        val matcher = query.a
        val found = BaseDataList<MethodData>()
        for (type in open().classes()) {
            type.methods.filterTo(found) { matcher == null || matcher.matches(it) }
        }
        return found
    }

    /** The class defined in the dex under this Java type name (e.g. "pkg.Outer\$Inner"), or null. */
    fun getClassData(className: String): ClassData? = open().classData(className)

    fun H(className: String): ClassData? = getClassData(className)

    override fun close() {
        index?.close()
        index = null
        DexKitCacheBridge.a.remove(this)
    }

    private fun open(): DexIndex = index ?: throw IllegalStateException("DexKitBridge is closed")

    companion object {
        @JvmStatic
        fun create(apkPath: String): DexKitBridge = DexKitBridge(apkPath)
    }
}
