/*
 * Builds the settings screen inside SimpleActivity's column, so page() has to run before any
 * addView here. The switches and dialogs write straight to NewsStore's preferences under the keys
 * auto, keepAwake, seconds and textScale, and each change is saved the moment it is made.
 */
package app.elvotor.pixelnews

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.Switch

class SettingsActivity : SimpleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("Settings")
        val prefs = NewsStore(this).preferences
        // Each switch shows the stored value, or the given default when the key is unset. It
        // writes back on every change with apply(), which saves asynchronously.
        fun toggle(title: String, key: String, default: Boolean) {
            Switch(this).apply {
                text = title; textSize = 18f; setPadding(8, 20, 8, 20)
                isChecked = prefs.getBoolean(key, default)
                setOnCheckedChangeListener { _, value -> prefs.edit().putBoolean(key, value).apply() }
            }.also(column::addView)
        }
        toggle("Automatically advance stories", "auto", true)
        toggle("Keep screen awake while reading", "keepAwake", true)
        val button = Button(this)
        // Runs once at start and again after each pick, so the label always matches the stored
        // value; an unset key reads as 20.
        fun update() { button.text = "Reading time: ${prefs.getInt("seconds", 20)} seconds" }
        update()
        button.setOnClickListener {
            // The dialog lists these values in order, so the tapped index maps straight back; for
            // example, index 3 stores 30.
            val values = intArrayOf(10, 15, 20, 30, 45, 60)
            AlertDialog.Builder(this).setTitle("Time per story")
                .setItems(values.map { "$it seconds" }.toTypedArray()) { _, index ->
                    prefs.edit().putInt("seconds", values[index]).apply(); update()
                }.show()
        }
        column.addView(button)
        val textSize = Button(this)
        textSize.text = "Text size"
        textSize.setOnClickListener {
            val values = floatArrayOf(1.0f, 1.12f, 1.24f)
            AlertDialog.Builder(this).setTitle("Text size")
                .setItems(arrayOf("Standard", "Larger", "Largest")) { _, index ->
                    prefs.edit().putFloat("textScale", values[index]).apply()
                }.show()
        }
        column.addView(textSize)
        column.addView(label("Pixelnews 0.1.0\nNews refreshes while the app is open. Saved stories and the last feed work offline. Favorites stay on this device.\nreader.example", 15f))
    }
}
