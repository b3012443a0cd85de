/*
 * The launcher settings screen. SettingsTabs builds two pages: the target apps of KnownApps, each
 * a card with its detail text, its status from ModuleProvider "status" and a switch per option
 * that sends the change to ModuleProvider "configure"; and the app's own settings (start on boot,
 * dynamic colour) with the button that opens LicensesActivity. The refresh, reset-guard and
 * licences buttons reach the static handlers through ActivityClickListener. While the screen is
 * started a content observer on ModuleProvider.URI refreshes the statuses.
 */
package net.renvezo.appbatterytools

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.ActivityClickListener
import app.core.AppTarget
import app.core.KnownApps
import app.core.OptionItem
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {
    private lateinit var tabs: SettingsTabs
    /** Per target: its status line and its option switches with their listeners. */
    private val cards = mutableListOf<Triple<AppTarget, TextView, List<Triple<String, Switch, CompoundButton.OnCheckedChangeListener>>>>()
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    private fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        contentResolver.call(Targets.AUTHORITY, method, arg, extras)

    private fun button(page: LinearLayout, text: Int, kind: Byte) {
        page.addView(MaterialButton(this).apply {
            setText(text)
            setOnClickListener(ActivityClickListener(kind).also { it.activity = this@MainActivity })
        })
    }

    private fun toggle(page: ViewGroup, text: Int, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) =
        Switch(this).apply {
            setText(text)
            isChecked = checked
            setOnCheckedChangeListener(listener)
            page.addView(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs = SettingsTabs(this, findViewById(R.id.main_root), savedInstanceState)

        val targets = tabs.page(R.string.settings_tab_targets)
        button(targets, R.string.settings_refresh, 0)
        button(targets, R.string.settings_reset_guard, 1)
        for (target in KnownApps.apps.map { it as AppTarget }) {
            val card = layoutInflater.inflate(R.layout.target_card, targets, false)
            card.findViewById<TextView>(R.id.target_name).text = target.label
            card.findViewById<TextView>(R.id.target_detail).setText(target.detail)
            val options = card.findViewById<LinearLayout>(R.id.target_options)
            val switches = target.options.map { it as OptionItem }.map { option ->
                val listener = CompoundButton.OnCheckedChangeListener { _, on ->
                    call("configure", null, Bundle().apply { putBoolean(option.key, on) })
                }
                Triple(option.key, toggle(options, option.label, false, listener), listener)
            }
            cards.add(Triple(target, card.findViewById(R.id.target_status), switches))
            targets.addView(card)
        }

        val app = tabs.page(R.string.settings_tab_app)
        toggle(app, R.string.settings_start_on_boot, BootSettings.enabled(this)) { _, on ->
            BootSettings.setEnabled(this, on)
        }
        val ui = getSharedPreferences("app_ui", MODE_PRIVATE)
        toggle(app, R.string.settings_dynamic_color, ui.getBoolean("dynamic", true)) { _, on ->
            ui.edit().putBoolean("dynamic", on).apply()
        }
        button(app, R.string.legal_title, 2)
        tabs.restore()
    }

    /** Shows each target's status and its stored options as the provider reports them now. */
    fun refresh() {
        for ((target, status, switches) in cards) {
            val result = call("status", target.packageName, null) ?: continue
            val error = result.getString("error", "")
            status.text = getString(
                if (error.isEmpty()) R.string.target_status else R.string.target_status_error,
                result.getString("discovery"), result.getString("hostState"), result.getInt("released"), error
            )
            for ((key, switch, listener) in switches) {
                // Detached while set, so showing the stored value sends no configure.
                switch.setOnCheckedChangeListener(null)
                switch.isChecked = result.getBoolean(key, true)
                switch.setOnCheckedChangeListener(listener)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        contentResolver.registerContentObserver(ModuleProvider.URI, true, observer)
        refresh()
    }

    override fun onStop() {
        contentResolver.unregisterContentObserver(observer)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        tabs.save(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        @JvmStatic
        fun onRefreshClick(activity: MainActivity, view: View) = activity.refresh()

        /** Resets every target: a guard_blocked status goes back to waiting and observers hear of it. */
        @JvmStatic
        fun onResetGuardClick(activity: MainActivity, view: View) {
            activity.call("reset", null, null)
        }

        @JvmStatic
        fun onLicensesClick(activity: MainActivity, view: View) =
            activity.startActivity(Intent(activity, LicensesActivity::class.java))
    }
}
