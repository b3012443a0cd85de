/*
 * Shows a searchable catalog of license entries read from a bundled JSON asset, plus a reader pane
 * that shows one entry's license text or notice. onCreate loads the entries and builds one section
 * for the "project" entry and one for the rest. It wires the search field to each section's filter
 * closure, and tapping a row calls open, which swaps the catalog for the reader. Scroll positions
 * are shared state: catalogOffset holds the catalog position, and offsets holds one reader
 * position per tab, indexed by tabIndex. One-shot LayoutChangeListener instances apply these
 * positions after the next layout, and onSaveInstanceState stores the query, offsets, tab and
 * selected id so onCreate can reopen the same entry.
 */
package net.renvezo.appbatterytools

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.core.AttrResolver
import app.core.LibraryEntry
import app.core.ThemeColors
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

class LicensesActivity : AppCompatActivity() {
    /**
     * Starts disabled, so the default back handling finishes the activity. open enables it only
     * when the activity was not launched with a "library" extra, so back then returns to the
     * catalog.
     */
    private val detailBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = back()
    }

    lateinit var catalog: NestedScrollView
    lateinit var reader: NestedScrollView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var search: TextInputEditText
    private lateinit var body: TextView
    private var selected: LibraryEntry? = null
    private var showingNotice = false
    /**
     * Catalog scroll position, captured before opening an entry and reapplied when returning to
     * the catalog.
     */
    var catalogOffset = 0
    /**
     * Reader scroll positions: index 0 for the license tab and 1 for the notice tab, as chosen by
     * tabIndex.
     */
    var offsets = IntArray(2)

    /**
     * Converts dp to pixels, rounding to nearest; for example 16 at density 2.75 gives 44 + 0.5,
     * which truncates to 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + .5f).toInt()

    /**
     * With detailBack disabled there is no catalog view to return to, so the activity finishes.
     * Otherwise it clears the copy action added by open, restores the title and swaps the panes
     * back.
     */
    fun back() {
        if (!detailBack.isEnabled) {
            finish()
            return
        }
        selected = null
        detailBack.isEnabled = false
        toolbar.menu.clear()
        toolbar.setTitle(R.string.legal_title)
        reader.visibility = View.GONE
        catalog.visibility = View.VISIBLE
        // The catalog was GONE and has not been laid out yet, so the scroll to catalogOffset waits
        // for the next layout.
        catalog.addOnLayoutChangeListener(LayoutChangeListener(false))
    }

    /**
     * The color argument is a theme attribute id resolved against the view, not a color value. A
     * radius of dp(999) exceeds any badge height, so the ends come out fully round.
     */
    private fun badge(view: TextView, text: String, color: Int) {
        view.text = text
        view.background = GradientDrawable().apply {
            cornerRadius = dp(999).toFloat()
            setColor(
                ThemeColors.colorFromAttr(
                    view.context,
                    AttrResolver.resolveAttr(view, color)
                )
            )
        }
    }

    /**
     * Picks dark system bar icons when the colorSurface luminance is above 0.5, pads the frame by
     * the insets of the given type mask, and caps the content column width.
     */
    private fun configureWindow() {
        val frame: View = findViewById(R.id.license_frame)
        val column: View = findViewById(R.id.license_column)
        val bg = ThemeColors.resolveColor(frame, R.attr.colorSurface)
        val light = ColorUtils.calculateLuminance(bg) > 0.5
        WindowCompat.getInsetsController(window, frame).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
        ViewCompat.setOnApplyWindowInsetsListener(frame) { root, insets ->
            val bars = insets.getInsets(655)
            root.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        // Caps the content column width on wide screens.
        frame.addOnLayoutChangeListener { view, left, _, right, _, _, _, _, _ ->
            val available = right - left - view.paddingLeft - view.paddingRight
            // For example, at density 2 the cap dp(704) is 1408 px: 1000 px available keeps
            // MATCH_PARENT, while 1600 px pins the column to 1408.
            val width = if (available > dp(704)) dp(704) else ViewGroup.LayoutParams.MATCH_PARENT
            // Reassigning only on change avoids requesting another layout on every layout pass.
            if (column.layoutParams.width != width) {
                column.layoutParams = column.layoutParams.apply { this.width = width }
            }
        }
        // Dispatches insets now that the listener is installed.
        ViewCompat.requestApplyInsets(frame)
    }

    /**
     * getString throws JSONException when id, title, license or asset is missing, and onCreate
     * catches it. version and notice use optString and fall back to empty strings. The "project"
     * entry takes its title from the app name string and a fixed version, ignoring the JSON
     * values.
     */
    private fun loadDocuments(): List<LibraryEntry> {
        val json = read("legal/libraries.json")
        val array = JSONArray(json)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            val title = if (id == "project") getString(R.string.app_name)
                else item.getString("title")
            val license = item.getString("license")
            val asset = item.getString("asset")
            val project = id == "project"
            val version = if (project) "0.9.10" else item.optString("version")

            LibraryEntry(
                id,
                title,
                license,
                asset,
                version,
                item.optString("notice")
            )
        }
    }

    /**
     * restoredState is non-null only when reopening after recreation. In that case catalogOffset
     * already came from the bundle and must not be overwritten by the hidden catalog's current
     * scroll.
     */
    private fun open(entry: LibraryEntry, restoredState: Bundle? = null) {
        if (restoredState == null) catalogOffset = catalog.scrollY
        selected = entry
        detailBack.isEnabled =
            !intent.hasExtra("library")
        search.clearFocus()
        // Dismisses a keyboard left open by the search field.
        WindowCompat.getInsetsController(window, search).hide(WindowInsetsCompat.Type.ime())
        catalog.visibility = View.GONE
        reader.visibility = View.VISIBLE
        toolbar.title = entry.title
        val copy = toolbar.menu.add(R.string.license_copy_action).apply {
            setIcon(R.drawable.ic_license_copy)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                val clipboard = getSystemService(ClipboardManager::class.java)
                if (clipboard != null) {
                    // Copies whatever body currently shows, so the notice is copied when the
                    // notice tab is active.
                    clipboard.setPrimaryClip(ClipData.newPlainText(entry.title, body.text.toString()))
                    Toast.makeText(this@LicensesActivity, R.string.license_copied, Toast.LENGTH_SHORT).show()
                }
                true
            }
        }

        // A notice starting with "legal/" is read as an asset path; any other notice text is shown
        // literally. A failed read shows an error string and disables copy. Afterwards the current
        // tab's saved scroll is applied once the new text is laid out.
        fun display() {
            try {
                body.text =
                    if (!showingNotice) read(entry.asset) else
                        entry.notice.let { if (it.startsWith("legal/")) read(it) else it }
                copy.isEnabled = true
            } catch (e: IOException) {
                body.setText(R.string.license_cannot_read)
                copy.isEnabled = false
            }
            reader.addOnLayoutChangeListener(LayoutChangeListener(true))
            reader.requestLayout()
        }

        findViewById<TextView>(R.id.reader_title).text = entry.title
        val badge = findViewById<TextView>(R.id.reader_badge)
        badge(badge, entry.license, R.attr.colorPrimaryContainer)
        // Joins the non-blank parts with a middle dot, for example "1.2 · okhttp". The project
        // entry shows the package name in place of its id, and a blank version leaves only that
        // second part.
        findViewById<TextView>(R.id.reader_meta).text =
            listOf(entry.version, if (entry.id == "project") packageName else entry.id)
                .filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        offsets = restoredState?.getIntArray("offsets") ?: IntArray(2)
        // The notice tab is restored only if the entry has a notice, since the tabs are hidden
        // otherwise.
        showingNotice = entry.notice.isNotBlank() && restoredState?.getBoolean("notice") == true
        val tabs = findViewById<MaterialButtonToggleGroup>(R.id.reader_tabs)
        // Cleared before check so the check below does not fire a listener left by an earlier
        // open.
        tabs.clearOnButtonCheckedListeners()
        tabs.visibility =
            if (entry.notice.isBlank()) View.GONE else View.VISIBLE
        tabs.check(
            if (showingNotice) R.id.reader_notice else R.id.reader_license
        )
        tabs.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // showingNotice still describes the tab being left, so tabIndex picks that tab's
                // slot before the flag flips.
                offsets[tabIndex()] = reader.scrollY
                showingNotice =
                    checkedId == R.id.reader_notice
                display()
            }
        }
        display()
    }

    fun tabIndex(): Int = if (showingNotice) 1 else 0

    /**
     * Throws IOException for a missing asset; every caller catches it.
     */
    private fun read(path: String): String =
        assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * Inflates a headed section into license_list with a divider and a row per entry, then returns
     * a filter closure. The closure matches the query case-insensitively against title, id,
     * license and version. An empty query matches every row, because any string contains "". It
     * reports whether any row stayed visible and hides the whole section when none did.
     */
    private fun section(title: Int, entries: List<LibraryEntry>): (String) -> Boolean {
        val container = findViewById<LinearLayout>(R.id.license_list)
        val content = layoutInflater.inflate(R.layout.license_section, container, false)
        content.findViewById<TextView>(R.id.section_heading).setText(title)
        val rows = content.findViewById<LinearLayout>(R.id.section_rows)
        container.addView(content)
        val visibleRows = entries.map { entry ->
            val divider = MaterialDivider(this@LicensesActivity)
            divider.setDividerInsetStart(dp(16)); divider.setDividerInsetEnd(dp(16))
            val row = layoutInflater.inflate(R.layout.license_row, rows, false)
            val name = row.findViewById<TextView>(R.id.entry_name)
            name.text = entry.title
            badge(
                row.findViewById(R.id.entry_badge),
                entry.license,
                R.attr.colorSecondaryContainer
            )
            val version = row.findViewById<TextView>(R.id.entry_version)
            version.text = entry.version
            version.visibility = if (entry.version.isNotBlank()) View.VISIBLE else View.GONE
            row.setOnClickListener { open(entry) }
            rows.addView(divider)
            rows.addView(row)
            Triple(entry, divider, row)
        }
        return { query ->
            var visibleAny = false
            visibleRows.forEach { (entry, divider, item) ->
                val visible = listOf(entry.title, entry.id, entry.license, entry.version)
                    .any { it.contains(query, ignoreCase = true) }
                item.visibility = if (visible) View.VISIBLE else View.GONE
                // A divider shows only when an earlier row is visible. For example, with rows A
                // hidden, B visible and C visible, B's divider is hidden and C's is shown.
                divider.visibility = if (visibleAny && visible) View.VISIBLE else View.GONE
                visibleAny = visibleAny || visible
            }
            content.visibility = if (visibleAny) View.VISIBLE else View.GONE
            visibleAny
        }
    }

    // Restores the saved scroll position once the view has been laid out.
    private inner class LayoutChangeListener(
        private val restoreReader: Boolean
    ) : View.OnLayoutChangeListener {
        /**
         * Removes itself first so it acts once; otherwise later layouts would keep resetting the
         * user's scroll. tabIndex is read at layout time, so the reader uses whichever tab is
         * current then.
         */
        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            view.removeOnLayoutChangeListener(this)
            view.scrollTo(0, if (restoreReader) offsets[tabIndex()] else catalogOffset)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; the insets listener in configureWindow adds the
        // padding back.
        window.setDecorFitsSystemWindows(false)
        setContentView(R.layout.activity_licenses)
        configureWindow()
        toolbar = findViewById(R.id.license_toolbar)
        toolbar.setNavigationOnClickListener { back() }
        onBackPressedDispatcher.addCallback(this, detailBack)

        catalog = findViewById(R.id.license_catalog)
        reader = findViewById(R.id.license_reader)
        search = findViewById(R.id.license_search)
        body = findViewById(R.id.license_text)
        // An IO or JSON failure yields an empty list, which is handled the same way as a catalog
        // with no entries.
        val entries = try {
            loadDocuments()
        } catch (e: IOException) {
            emptyList()
        } catch (e: JSONException) {
            emptyList()
        }
        val summary = findViewById<TextView>(R.id.license_summary)
        // Returns before search wiring, the catalog scroll listener or reopening an entry.
        if (entries.isEmpty()) {
            summary.setText(R.string.license_cannot_read)
            findViewById<View>(R.id.license_field).visibility =
                View.GONE
            return
        }
        summary.text = getString(R.string.catalog_summary, entries.size)
        val searchField = findViewById<View>(R.id.license_field)
        // The field is shown only with at least four entries, but filtering still runs on any
        // restored query.
        searchField.visibility = if (entries.size >= 4) View.VISIBLE else View.GONE
        // Set before the watcher is attached, so the filter() call below applies it once.
        search.setText(savedInstanceState?.getString("query").orEmpty())
        // first holds entries whose id is "project"; second holds all others.
        val partitions = entries.partition { it.id == "project" }
        val appSection = section(R.string.license_app_section, partitions.first)
        val librarySection = section(R.string.license_libraries_section, partitions.second)

        // Both section closures run on every call so each updates its own rows. The empty-state
        // view shows only when neither section matched.
        fun filter() {
            val query = search.text.toString().trim()
            val appVisible = appSection(query)
            val libraryVisible = librarySection(query)
            findViewById<View>(R.id.license_empty).visibility =
                if (!appVisible && !libraryVisible) View.VISIBLE else View.GONE
        }

        filter()
        search.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter()

            override fun afterTextChanged(editable: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        })
        // Restored before open, which keeps this value because it receives a non-null
        // restoredState.
        catalogOffset = savedInstanceState?.getInt("catalogOffset") ?: 0
        catalog.addOnLayoutChangeListener(LayoutChangeListener(false))

        // A saved selection wins over the launch extra. An id that matches no entry leaves the
        // catalog showing.
        val restoredLibrary = savedInstanceState?.getString("library")
            ?: intent.getStringExtra("library")
        entries.firstOrNull { it.id == restoredLibrary }?.let { open(it, savedInstanceState) }
    }

    /**
     * While a detail is open the catalog is hidden, so its position is taken from catalogOffset
     * rather than scrollY. The reader's current scroll is written into the active tab's slot
     * before offsets is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", search.text.toString())
        outState.putInt("catalogOffset", if (selected == null) catalog.scrollY else catalogOffset)
        outState.putString("library", selected?.id)
        if (selected != null) {
            offsets[tabIndex()] = reader.scrollY
            outState.putIntArray("offsets", offsets)
            outState.putBoolean("notice", showingNotice)
        }
        super.onSaveInstanceState(outState)
    }
}
