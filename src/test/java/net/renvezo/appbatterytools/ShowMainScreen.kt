/*
 * Prints a text view of MainActivity: each tab is selected in turn, then the visible views under
 * main_root are printed as an indented tree, with checkboxes as on or off and buttons in brackets.
 */
package net.renvezo.appbatterytools

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B -q test -Dtest=ShowMainScreen`): Robolectric starts the
 * application from the manifest, then MainActivity, and this prints each tab page as it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShowMainScreen {
    private fun print(view: View, indent: String) {
        // A hidden view is skipped along with everything under it; the TabLayout is skipped
        // because show prints each tab's title itself.
        if (view.visibility != View.VISIBLE || view is TabLayout) return
        // The order of the branches matters: CompoundButton extends Button, which extends
        // TextView, so the most specific type has to be tested first; each ViewGroup level adds
        // two spaces of indent.
        when (view) {
            is CompoundButton -> println("$indent[${if (view.isChecked) "on " else "off"}] ${view.text}")
            is Button -> println("$indent[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
        }
    }

    @Test
    fun show() {
        // setup takes the activity through create, start and resume, so the views are laid out
        // before printing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${activity.application.javaClass.name} started ${activity.javaClass.name}: ${activity.title}")
        val tabs = activity.findViewById<TabLayout>(R.id.settings_tabs)
        for (index in 0 until tabs.tabCount) {
            // The tab is selected before printing, so the page printed is the one that tab shows.
            tabs.getTabAt(index)!!.select()
            println("== Tab ${tabs.getTabAt(index)!!.text} ==")
            print(activity.findViewById(R.id.main_root), "")
        }
    }
}
