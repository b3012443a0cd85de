/*
 * Wraps app icons in drawables that report the original size but fetch, shrink and cache the real
 * icon only when first drawn, so a long app list keeps a bounded number of decoded bitmaps. wrap
 * builds one Layer placeholder for each adaptive layer, or one for a plain icon. Each Layer.draw
 * takes the shared lock and calls load, which checks an LruCache keyed by package and component
 * name and weighted by estimated bytes. Layer.draw then pushes its own alpha, filter, tint and
 * state onto the cached drawable before drawing it. isLoading lets code on the same thread tell
 * that an icon fetch is in progress.
 */
package net.renvezo.appbatterytools

import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import kotlin.math.max
import kotlin.math.roundToInt

class LazyAppIcons(private val budgetBytes: Int) {

    /**
     * One cache entry: the four split slots after shrinking, plus their summed byte estimate,
     * which is used as the cache weight.
     */
    internal class Loaded(val layers: Array<Drawable?>, val bytes: Int)

    private val lock = Object()

    // True on the current thread while an icon is being loaded from the package manager.
    private val loading = ThreadLocal<Boolean>()
    /**
     * Capacity is budgetBytes as counted by sizeOf; an entry whose estimate is 0 still weighs 1.
     */
    private val cache = object : LruCache<String, Loaded>(budgetBytes) {
        override fun sizeOf(key: String, value: Loaded) = value.bytes.coerceAtLeast(1)
    }

    val isLoading: Boolean get() = loading.get() == true

    private fun key(info: PackageItemInfo) = "${info.packageName}/${info.name}"

    /**
     * Bitmap drawables count their real allocation. Other drawables are estimated at 4 bytes per
     * intrinsic pixel, with a missing size (-1) treated as 1, so a 100x100 vector counts 40000. A
     * null slot counts 0.
     */
    private fun bytes(drawable: Drawable?): Int =
        (drawable as? BitmapDrawable)?.bitmap?.allocationByteCount
            ?: drawable?.let { it.intrinsicWidth.coerceAtLeast(1) * it.intrinsicHeight.coerceAtLeast(1) * 4 }
            ?: 0

    // Indices 0..2 hold the adaptive background, foreground and monochrome layers; index 3 a plain icon.
    private fun split(icon: Drawable?): Array<Drawable?> =
        if (icon is AdaptiveIconDrawable) arrayOf(
            icon.background,
            icon.foreground,
            icon.monochrome,
            null
        ) else arrayOf(null, null, null, icon)

    /**
     * Only bitmaps whose longer side exceeds limit are scaled, keeping the aspect ratio: a 432x300
     * bitmap with limit 216 gets scale 0.5 and becomes 216x150. Other drawables pass through
     * unchanged.
     */
    private fun shrink(drawable: Drawable?, limit: Int): Drawable? {
        val source = (drawable as? BitmapDrawable)?.bitmap ?: return drawable
        val side = max(source.width, source.height)
        if (side <= limit) return drawable
        val scale = limit.toFloat() / side
        return BitmapDrawable(
            null,
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
        )
    }

    /**
     * Layer.draw calls this while holding lock, so two placeholders for the same component do not
     * both decode it at once.
     */
    private fun load(info: PackageItemInfo, manager: PackageManager): Loaded? {
        cache[key(info)]?.let { return it }
        // The flag is cleared in finally, so an exception from loadIcon does not leave the thread
        // marked as loading.
        loading.set(true)
        val decoded = try {
            info.loadIcon(manager)
        } finally {
            loading.remove()
        } ?: return null
        // Slot 3, the plain icon, gets the smaller ICON_SIDE limit; the adaptive layers get
        // LAYER_SIDE.
        val layers = split(decoded).mapIndexed { index, drawable ->
            shrink(drawable, if (index == 3) ICON_SIDE else LAYER_SIDE)
        }.toTypedArray()
        // A null icon returns early above and is never cached, so the next draw tries again.
        return Loaded(layers, layers.sumOf(::bytes)).also { cache.put(key(info), it) }
    }

    // Returns placeholders that only load the real icon layers when they are drawn.
    fun wrap(info: PackageItemInfo, manager: PackageManager, original: Drawable): Drawable {
        val layers = split(original)
        // A placeholder exists only where the original has a layer, and it copies that layer's
        // intrinsic size so layout can measure it without loading anything.
        fun lazy(index: Int): Layer? = layers[index]?.let {
            Layer(info, manager, index, it.intrinsicWidth, it.intrinsicHeight)
        }
        return if (original is AdaptiveIconDrawable) {
            AdaptiveIconDrawable(
                lazy(0),
                lazy(1),
                lazy(2)
            )
        } else {
            lazy(3) ?: original
        }
    }

    private inner class Layer(
        private val info: PackageItemInfo,
        private val manager: PackageManager,
        private val index: Int,
        private val width: Int,
        private val height: Int
    ) : Drawable() {
        private var alphaValue = 255
        private var filter: ColorFilter? = null
        private var tint: ColorStateList? = null
        private var blend: BlendMode? = null

        /**
         * The cached drawable is shared by every placeholder for the same component and slot, so
         * bounds, alpha, filter, tint and state are reapplied on each draw inside lock. If loading
         * fails or the slot is empty, nothing is drawn.
         */
        override fun draw(canvas: Canvas) {
            synchronized(lock) {
                val layer = load(info, manager)
                    ?.layers
                    ?.getOrNull(index)
                    ?: return
                layer.bounds = bounds
                layer.alpha = alphaValue
                layer.colorFilter = filter
                layer.setTintList(tint)
                // Without a blend mode of its own the shared drawable is put back to the default.
                layer.setTintBlendMode(blend ?: BlendMode.SRC_IN)
                layer.setState(state)
                layer.draw(canvas)
            }
        }

        override fun getIntrinsicWidth() = width

        override fun getIntrinsicHeight() = height

        override fun setAlpha(alpha: Int) {
            alphaValue = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            filter = colorFilter
        }

        override fun setTintList(tintList: ColorStateList?) {
            tint = tintList
        }

        override fun setTintBlendMode(blendMode: BlendMode?) {
            blend = blendMode
        }

        /**
         * Reported as translucent because the content is unknown until it is loaded.
         */
        @Deprecated("Deprecated in Drawable")
        override fun getOpacity() = PixelFormat.TRANSLUCENT

        override fun isStateful() = true

        /**
         * Returning true makes every state change invalidate the drawable; the state itself is
         * read in draw.
         */
        override fun onStateChange(state: IntArray) = true
    }

    private companion object {
        // Pixel limits for adaptive icon layers and for plain icons.
        const val LAYER_SIDE = 108 * 2
        const val ICON_SIDE = 48 * 3
    }
}
