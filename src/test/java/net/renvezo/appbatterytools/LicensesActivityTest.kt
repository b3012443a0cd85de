/*
 * Drives LicensesActivity through one long scenario: listing the catalogue, filtering it by
 * search, opening an entry in the reader, and switching between its license and notice tabs. It
 * then copies the text from the toolbar menu, recreates the activity, and navigates back.
 * Extension helpers read a view's text, visibility and background tint by id. rows collects the
 * titles of the visible rows in each visible section, skipping divider views. The assertions rely
 * on the catalogue entries the activity shows, such as dexlib2 with its BSD license and notice.
 */
package net.renvezo.appbatterytools

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {
    private fun LicensesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LicensesActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Resolves the tint for the view's current drawable state, so a checked and an unchecked tab
     * give different colours; !! fails if the view has no tint list.
     */
    private fun LicensesActivity.tint(id: Int) = findViewById<View>(id).let { it.backgroundTintList!!.getColorForState(it.drawableState, 0) }

    /** Titles of the visible rows of each section, in order. */
    private fun LicensesActivity.rows(): List<List<String>> {
        val list = findViewById<ViewGroup>(R.id.license_list)
        // Sections hidden by the search are dropped, so a search with no match yields an empty
        // list rather than empty inner lists.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { section ->
            val rows = section.findViewById<ViewGroup>(R.id.section_rows)
            (0 until rows.childCount).map { rows.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE && it !is com.google.android.material.divider.MaterialDivider }
                .map { it.findViewById<TextView>(R.id.entry_name).text.toString() }
        }
    }

    @Test
    fun catalogueSearchReaderCopyBackAndRecreation() {
        // setup runs the activity through create, start and resume before any view is read.
        val controller = Robolectric.buildActivity(LicensesActivity::class.java).setup()
        var activity = controller.get()
        // The screen's own toolbar is its only bar.
        assertNull(activity.actionBar)
        val all = activity.rows()
        // Section 0 holds only the app itself, and section 1 holds the libraries.
        assertEquals(listOf("App Battery Tools"), all[0])
        assertTrue(all[1].containsAll(listOf("Kotlin Standard Library", "AndroidX Annotation", "dexlib2 (smali)")))
        // The summary counts every row shown across sections, e.g. rows of sizes 1 and 40 give "41
        // entries".
        assertTrue(activity.text(R.id.license_summary).contains("${all.sumOf { it.size }} entries"))

        val search = activity.findViewById<TextView>(R.id.license_search)
        search.text = "BSD"
        // "BSD" leaves only the dexlib2 row, in a single visible section, and the empty notice
        // stays hidden.
        assertEquals(listOf(listOf("dexlib2 (smali)")), activity.rows())
        assertFalse(activity.shown(R.id.license_empty))
        search.text = "no such library"
        assertEquals(emptyList<List<String>>(), activity.rows())
        // With nothing matching, every section is hidden and the empty notice is shown.
        assertTrue(activity.shown(R.id.license_empty))
        search.text = "smali"
        // getChildAt(1) indexes all sections, hidden ones included, so this is the library section
        // whether or not the first section is visible.
        val section = activity.findViewById<ViewGroup>(R.id.license_list).getChildAt(1)
        section.findViewById<ViewGroup>(R.id.section_rows).let { g -> (0 until g.childCount).map(g::getChildAt) }
            .first { it.visibility == View.VISIBLE && it !is com.google.android.material.divider.MaterialDivider }.performClick()

        // Opening a row hides the catalogue and shows the reader for that entry.
        assertFalse(activity.shown(R.id.license_catalog))
        assertTrue(activity.shown(R.id.license_reader))
        assertEquals("dexlib2 (smali)", activity.text(R.id.reader_title))
        assertEquals("BSD-3-Clause", activity.text(R.id.reader_badge))
        // The meta line joins the version and the group:artifact with a middle dot, U+00B7.
        assertEquals("2.5.2 \u00b7 org.smali:dexlib2", activity.text(R.id.reader_meta))
        assertTrue(activity.text(R.id.license_text).startsWith("BSD 3-Clause License"))
        // The open text's tab is coloured apart from the other one.
        val checked = activity.tint(R.id.reader_license)
        assertNotEquals(checked, activity.tint(R.id.reader_notice))
        // Tapping the notice tab moves the checked colour to it and loads the notice text.
        activity.findViewById<View>(R.id.reader_notice).performClick()
        assertEquals(checked, activity.tint(R.id.reader_notice))
        assertNotEquals(checked, activity.tint(R.id.reader_license))
        // Kept so it can be compared with the clipboard and with the text shown after recreation.
        val notice = activity.text(R.id.license_text)
        assertTrue(notice.contains("Ben Gruver"))

        val toolbar = activity.findViewById<Toolbar>(R.id.license_toolbar)
        assertEquals("dexlib2 (smali)", toolbar.title)
        // In the reader, the toolbar title is the entry name, and its first menu item copies the
        // open text; performIdentifierAction returns true when the item is handled.
        assertTrue(toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0))
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(notice, clip.getItemAt(0).text.toString())
        // A toast confirms the copy.
        assertEquals(activity.getString(R.string.license_copied), ShadowToast.getTextOfLatestToast())

        // Recreation must keep the reader open on the same entry and tab, and keep the search
        // text.
        controller.recreate()
        activity = controller.get()
        assertTrue(activity.shown(R.id.license_reader))
        assertEquals("dexlib2 (smali)", activity.text(R.id.reader_title))
        assertEquals(notice, activity.text(R.id.license_text))
        assertEquals("smali", activity.text(R.id.license_search))

        // The first back leaves the reader, clears the toolbar menu and restores the legal title
        // without finishing; the second back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.license_catalog))
        assertFalse(activity.shown(R.id.license_reader))
        assertEquals(0, activity.findViewById<Toolbar>(R.id.license_toolbar).menu.size())
        assertEquals(activity.getString(R.string.legal_title), activity.findViewById<Toolbar>(R.id.license_toolbar).title)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
