/*
 * Installs a method hook per option through the session: one swaps oversized widget preview drawables for
 * a downscaled bitmap copy, the other passes app icons through the LazyAppIcons cache. Both hooks
 * return the original result when it is not a Drawable or when the replacement step throws a
 * RuntimeException. A shared reduced counter sends the "active" report the first time it reaches
 * one, whichever hook gets there first. The wrapped counter blocks retirement once any icon is
 * replaced. On retirement every stored handle is unhooked.
 */
package net.renvezo.appbatterytools

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import io.github.libxposed.api.XposedInterface
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Bounds the memory taken by widget preview images and app icons.
 *
 * The drawable returned by [AppWidgetProviderInfo.loadPreviewImage] is swapped
 * for one Canvas reduction of itself whose longest side is at most [MAX_SIDE],
 * while still advertising the original intrinsic size. Icons returned by
 * [PackageItemInfo.loadIcon] are handed to [LazyAppIcons].
 */
internal class WidgetPreviewHooks(
    private val module: BatteryHookSession,
    private val report: (String, Throwable?, Int?) -> Unit,
) {
    /**
     * Handles of both installed hooks, kept so the retire callback can unhook them.
     */
    private val handles = mutableListOf<XposedInterface.HookHandle>()
    /**
     * Counts preview reductions and icon wraps together; only the increment from 0 to 1 sends the
     * "active" report.
     */
    private var reduced = 0

    /**
     * Its loading flag is read by the loadIcon hook, so icon loads made by the cache itself come
     * back unchanged.
     */
    private val icons = LazyAppIcons(ICON_CACHE_BYTES)

    /**
     * Number of icons the cache replaced; volatile so the retirement guard sees increments made on
     * hook threads.
     */
    @Volatile
    private var wrapped = 0

    /**
     * Throws NoSuchMethodException when a hooked method signature is not found on the running
     * platform.
     */
    @Throws(NoSuchMethodException::class)
    fun install(previews: Boolean, iconCache: Boolean) {
        if (previews) module.hook(
            AppWidgetProviderInfo::class.java.getDeclaredMethod(
                "loadPreviewImage",
                Context::class.java,
                Int::class.javaPrimitiveType,
            ),
        ).intercept { chain ->
            val drawable = chain.proceed() as? Drawable ?: return@intercept null
            // A failure while reducing falls back to the untouched preview, so the caller still
            // receives an image.
            try {
                reduce(drawable)
            } catch (throwable: RuntimeException) {
                report("error", throwable, null)
                drawable
            } catch (_: OutOfMemoryError) {
                drawable // reducing is best-effort under OOM pressure
            }
        }.also(handles::add)

        if (iconCache) module.hook(
            PackageItemInfo::class.java.getDeclaredMethod(
                "loadIcon",
                PackageManager::class.java,
            ),
        ).intercept { chain ->
            val drawable = chain.proceed()
            // Calls made while the icon cache is loading pass through untouched.
            if (icons.isLoading) return@intercept drawable
            // Results that are not a Drawable are returned exactly as they came.
            val icon = drawable as? Drawable ?: return@intercept drawable
            try {
                // thisObject is the PackageItemInfo whose loadIcon ran, and args[0] is its
                // PackageManager argument.
                val item = chain.thisObject as PackageItemInfo
                val manager = chain.args[0] as PackageManager
                // The cache returns icon itself when it does not substitute, so only a different
                // object counts as wrapped.
                icons.wrap(item, manager, icon).also { result ->
                    if (result !== icon) {
                        wrapped += 1
                        if (++reduced == 1) {
                            report("active", null, 1)
                        }
                    }
                }
            } catch (_: RuntimeException) {
                drawable
            }
        }.also(handles::add)

        // Retirement is only allowed while no icon has been wrapped.
        module.beforeRetirement { wrapped == 0 }
        // Unhook failures are swallowed so one failing handle cannot stop the others from being
        // removed.
        module.onRetire {
            handles.forEach { handle -> runCatching { handle.unhook() } }
        }
    }

    /**
     * Draws the drawable onto a new ARGB_8888 bitmap at MAX_SIDE / longest scale; e.g. 1024x512
     * gives scale 0.25 and a 256x128 bitmap, while 200x100 or a non-positive size is returned
     * unchanged.
     */
    private fun reduce(drawable: Drawable): Drawable {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val longest = maxOf(width, height)
        if (width <= 0 || height <= 0 || longest <= MAX_SIDE) return drawable
        val scale = MAX_SIDE.toFloat() / longest
        // coerceAtLeast(1) keeps very thin previews valid: 4000x2 scales the height to 0.128,
        // which rounds to 0 and becomes 1.
        val output = Bitmap.createBitmap(
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // draw renders into the current bounds, so they are saved and restored and the original
        // drawable keeps its previous bounds.
        val bounds = Rect(drawable.bounds)
        drawable.setBounds(0, 0, output.width, output.height)
        drawable.draw(Canvas(output))
        drawable.bounds = bounds
        // Reported once, on the first reduced or wrapped drawable.
        if (++reduced == 1) {
            report("active", null, 1)
        }
        // The wrapper reports the original width and height so sizing matches the unreduced
        // preview.
        return ReducedPreview(output, width, height)
    }

    /**
     * Draws the small bitmap stretched over whatever bounds it is given, with bitmap filtering to
     * smooth the upscale.
     */
    private class ReducedPreview(
        private val bitmap: Bitmap,
        private val width: Int,
        private val height: Int,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val source = Rect(0, 0, bitmap.width, bitmap.height)

        override fun draw(canvas: Canvas) = canvas.drawBitmap(bitmap, source, bounds, paint)

        override fun getIntrinsicWidth(): Int = width

        override fun getIntrinsicHeight(): Int = height

        /**
         * Reported as translucent because the bitmap has an alpha channel and its pixels are not
         * inspected.
         */
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * Alpha and the color filter go to the paint that draw uses.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
    }

    private companion object {
        /** Longest side kept when a preview is downsized. */
        const val MAX_SIDE = 256

        /** Byte budget of the app icon cache. */
        const val ICON_CACHE_BYTES = 16 * 1024 * 1024
    }
}
