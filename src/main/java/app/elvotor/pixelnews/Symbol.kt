/*
 * Draws small white line icons as a Drawable, with the kind string choosing the shape: menu,
 * heart, heart-filled, previous, next or open. One shared stroke paint does all the drawing, and
 * setAlpha and setColorFilter change that paint, so they take effect on the next draw. Every kind
 * except menu gets an outer circle, and an unrecognised kind draws only that circle.
 */
package app.elvotor.pixelnews

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class Symbol(private val kind: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // Icons are drawn on a 48x48 grid scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 48f, bounds.height() / 48f)
        // With a 2-unit stroke, the circle's outer edge sits 22 units from the centre, which
        // leaves a 2-unit margin inside the 48 grid.
        if (kind != "menu") canvas.drawCircle(24f, 24f, 21f, paint)
        when (kind) {
            "menu" -> listOf(16f, 24f, 32f).forEach { canvas.drawLine(13f, it, 35f, it, paint) }
            "heart", "heart-filled" -> {
                val path = Path().apply {
                    moveTo(24f, 33f)
                    cubicTo(7f, 22f, 13f, 12f, 21f, 17f)
                    lineTo(24f, 20f)
                    lineTo(27f, 17f)
                    cubicTo(35f, 12f, 41f, 22f, 24f, 33f)
                    close()
                }
                // The fill style applies only to this path and is reset straight after, because
                // the same paint then draws every later icon and circle.
                paint.style = if (kind == "heart-filled") Paint.Style.FILL else Paint.Style.STROKE
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.STROKE
            }
            "previous", "next" -> {
                // The direction value mirrors the chevron. For next, the tip is at x=28 and the
                // arms end at x=21; for previous, the tip is at x=20 and the arms end at x=27.
                val direction = if (kind == "previous") -1 else 1
                val path = Path().apply {
                    moveTo(24f - 3 * direction, 17f)
                    lineTo(24f + 4 * direction, 24f)
                    lineTo(24f - 3 * direction, 31f)
                }
                canvas.drawPath(path, paint)
            }
            "open" -> {
                val path = Path().apply {
                    moveTo(26f, 16f); lineTo(34f, 16f); lineTo(34f, 24f)
                    moveTo(34f, 16f); lineTo(23f, 27f)
                    moveTo(20f, 17f); lineTo(16f, 17f); lineTo(16f, 33f); lineTo(32f, 33f); lineTo(32f, 28f)
                }
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
