/*
 * Draws a gray horizontal track with a white rounded segment filled up to fraction.
 */
package app.elvotor.pixelnews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.max

class ReadingProgress(context: Context) : View(context) {
    /**
     * Redraws only when the value actually changes.
     */
    var fraction = 0f; set(value) { if (field != value) { field = value; invalidate() } }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        paint.strokeWidth = max(3f, width * .008f); paint.strokeCap = Paint.Cap.ROUND
        val inset = paint.strokeWidth; val y = height / 2f
        paint.color = Color.GRAY; canvas.drawLine(inset, y, width - inset, y, paint)
        // Ends are inset by the stroke width so the round caps stay inside: width 300, stroke 3,
        // fraction 0.5 draws white from 3 to 150.
        paint.color = Color.WHITE; canvas.drawLine(inset, y, inset + (width - inset * 2) * fraction, y, paint)
    }
}
