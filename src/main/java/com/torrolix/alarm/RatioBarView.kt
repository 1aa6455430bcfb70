/*
 * Draws a horizontal bar split into long and short shares. The whole bar is painted in the short
 * color. The long share is then painted over it from the left, with both percentages written on
 * top.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 롱/숏 비율 막대 */
class RatioBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    var longPct: Double = 50.0
        set(v) { field = v; invalidate() }
    private val pLong = Paint().apply { color = ContextCompat.getColor(ctx, R.color.up) }
    private val pShort = Paint().apply { color = ContextCompat.getColor(ctx, R.color.down) }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 30f; isFakeBoldText = true }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The split point is clamped so that values outside 0 to 100 still draw inside the view.
        val x = (w * (longPct / 100.0)).toFloat().coerceIn(0f, w)
        c.drawRoundRect(0f, 0f, w, h, 12f, 12f, pShort)
        c.drawRoundRect(0f, 0f, x, h, 12f, 12f, pLong)
        // This squares off the right end of the long segment so the split is a straight edge. It
        // only runs when the segment is wider than two corner radii.
        if (x > 24) c.drawRect(x - 12, 0f, x, h, pLong)
        val ty = h / 2 + txt.textSize / 3
        c.drawText("롱 ${"%.1f".format(longPct)}%", 12f, ty, txt)
        val shortTxt = "숏 ${"%.1f".format(100 - longPct)}%"
        c.drawText(shortTxt, w - txt.measureText(shortTxt) - 12f, ty, txt)
    }
}
