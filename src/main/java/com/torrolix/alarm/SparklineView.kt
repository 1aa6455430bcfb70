/*
 * Draws a small trend line for a series of values. Setting values triggers a redraw, and onDraw
 * scales the points into the padded view before painting a baseline at the first value, a shaded
 * area under the line, and then the line itself.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 알람창 종목 차트. Canvas로 그리는 미니 추세선. */
class SparklineView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    var values: List<Double> = emptyList()
        set(v) { field = v; invalidate() }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = ContextCompat.getColor(ctx, R.color.accent)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0x33E67A00          // 20% 알파
    }
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f; color = ContextCompat.getColor(ctx, R.color.muted)
    }

    override fun onDraw(c: Canvas) {
        val v = values
        // One point cannot form a line, and with a single value xOf would divide by zero.
        if (v.size < 2) return
        val w = width.toFloat(); val h = height.toFloat(); val pad = 4f
        val min = v.min(); val max = v.max()
        // A flat series has zero range, so 1.0 is used and every point sits on the bottom padding.
        val range = (max - min).takeIf { it > 0.0 } ?: 1.0
        fun xOf(i: Int) = pad + (w - 2 * pad) * i / (v.size - 1)
        // Example: with h=100, min 10 and max 20, the value 15 maps to 100-4-46=50.
        fun yOf(x: Double) = h - pad - ((x - min) / range * (h - 2 * pad)).toFloat()

        val path = Path().apply {
            v.forEachIndexed { i, x -> if (i == 0) moveTo(xOf(i), yOf(x)) else lineTo(xOf(i), yOf(x)) }
        }
        // 기준선(첫 값)
        c.drawLine(0f, yOf(v.first()), w, yOf(v.first()), base)
        // 면(아래 채움) + 선
        val area = Path().apply { addPath(path); lineTo(xOf(v.size - 1), h); lineTo(xOf(0), h); close() }
        c.drawPath(area, fill)
        c.drawPath(path, line)
    }
}
