/*
 * Puts a tab strip above a weighted content frame. Each `page` call adds a padded scrollable page
 * and its tab, and selecting a tab shows only its page. The selected tab and per-page offsets
 * round-trip through a `Bundle` under `selected_tab` and `page_scroll_<index>`. A restored offset
 * stays pending until its page is visible and laid out. Call `page` for every tab before
 * `restore`, so the saved index is clamped to tabs that exist.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.tabs.TabLayout
import kotlin.math.roundToInt

/** Builds and restores the settings tab shell without owning any setting policy. */
internal class SettingsTabs(
    private val context: Context,
    root: LinearLayout,
    private val saved: Bundle?,
) {
    val tabs = TabLayout(context).apply {
        id = R.id.settings_tabs
        tabMode = TabLayout.MODE_SCROLLABLE
        tabIndicatorFullWidth = false
    }
    private val content = FrameLayout(context)
    private val pages = mutableListOf<NestedScrollView>()
    private val pendingScrolls = mutableListOf<Int?>()

    init {
        root.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Height 0 with weight 1 makes the frame fill whatever height the tab strip leaves.
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    fun page(title: Int): LinearLayout {
        val index = pages.size
        val scroll = NestedScrollView(context).apply {
            isFillViewport = true
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20dp to pixels, for example 40 px at density 2.0.
            val side = (20 * context.resources.displayMetrics.density).roundToInt()
            setPadding(side, side, side, side)
        }
        scroll.addView(body)
        pages.add(scroll)
        val savedScroll = saved?.getInt("page_scroll_$index", 0) ?: 0
        // An offset of zero is stored as null because there is nothing to reapply.
        pendingScrolls.add(savedScroll.takeIf { it > 0 })
        content.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Only the first page starts visible, and other pages wait for `show`.
        scroll.visibility = if (index == 0) View.VISIBLE else View.GONE
        tabs.addTab(tabs.newTab().setText(title))
        if (savedScroll > 0) {
            // Apply the saved scroll once the page has been laid out and is visible.
            scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A hidden or unmeasured page keeps waiting, so the scroll lands only after
                    // its tab is shown.
                    if (scroll.visibility == View.VISIBLE && scroll.height != 0) {
                        scroll.scrollTo(0, savedScroll)
                        // Clearing the pending entry makes `save` use the live `scrollY` from now
                        // on.
                        pendingScrolls[index] = null
                        scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
        return body
    }

    fun restore() {
        val selected = saved?.getInt("selected_tab", 0) ?: 0
        // Clamps into 0..pages.size-1. With no pages, `getTabAt(0)` is null and nothing is
        // selected.
        tabs.getTabAt(selected.coerceAtMost(pages.size - 1).coerceAtLeast(0))?.select()
    }

    fun save(out: Bundle) {
        out.putInt("selected_tab", tabs.selectedTabPosition.coerceAtLeast(0))
        pages.forEachIndexed { index, page ->
            out.putInt("page_scroll_$index", pendingScrolls[index] ?: page.scrollY)
        }
    }

    private fun show(selected: Int) {
        pages.forEachIndexed { index, page ->
            page.visibility = if (index == selected) View.VISIBLE else View.GONE
        }
    }

}
