/*
 * Base activity that gives subclasses a black, scrolling vertical column topped by a back button
 * that closes the activity, plus a helper for white text labels.
 */
package app.elvotor.pixelnews

import android.app.Activity
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

abstract class SimpleActivity : Activity() {
    /**
     * Set only by page(). Reading it before page() runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var column: LinearLayout

    fun page(title: String) {
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 24, 28, 24)
            setBackgroundColor(Color.BLACK)
        }
        setContentView(ScrollView(this).apply { addView(column) })
        column.addView(Button(this).apply { text = "‹  $title"; setOnClickListener { finish() } })
    }

    fun label(value: String, size: Float = 18f): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(8, 18, 8, 14)
    }
}
