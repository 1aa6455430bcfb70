/*
 * Draws a horizontal stacked-bar liquidation heatmap: one row per price bucket, with the lowest
 * bucket at the bottom. setData parses a JSON snapshot into fields and triggers a redraw. onDraw
 * scales every row against the largest row total. Within each row it stacks per-leverage
 * long+short segments coloured through TIER, then overlays the current-price line, a subset of
 * price labels and the long/short captions. Until setData supplies a nonzero n and at least one
 * grid row, nothing is drawn.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import java.util.Locale

import kotlin.math.max

import org.json.JSONObject

/**
 * 청산 히트맵 뷰.
 *
 * 세로 = 가격대, 가로 막대 길이 = 그 가격대의 청산금액(롱+숏), 레버리지별로 색을 나눠 이어 쌓는다.
 */
class LiqMapView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    private var price = 0.0
    private var start = 0.0
    private var bucket = 0.0
    private var rowCount = 0
    private var levs: List<Int> = emptyList()
    private var longs: List<DoubleArray> = emptyList()     // [levIdx][bucket]
    private var shorts: List<DoubleArray> = emptyList()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8A91A0.toInt()
        textSize = 10f * resources.displayMetrics.density
    }

    /**
     * Missing numeric keys read as NaN through optDouble, or 0 through optInt. A missing levs,
     * long or short array makes getJSONArray throw.
     */
    fun setData(d: JSONObject) {
        price = d.optDouble("price")
        start = d.optDouble("start")
        bucket = d.optDouble("bucket")
        rowCount = d.optInt("n")
        val levArr = d.getJSONArray("levs")
        levs = (0 until levArr.length()).map { levArr.getInt(it) }
        longs = grid(d, "long")
        shorts = grid(d, "short")
        invalidate()
    }

    private fun grid(d: JSONObject, key: String): List<DoubleArray> {
        val g = d.getJSONArray(key)
        return (0 until g.length()).map { i ->
            val row = g.getJSONArray(i)
            // Null or non-numeric cells become 0.0, and each row keeps its own length.
            DoubleArray(row.length()) { row.optDouble(it, 0.0) }
        }
    }

    /** 가격대 중앙값 */
    fun bucketPrice(i: Int) = start + (i + 0.5) * bucket

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 높이는 화면 높이의 32%로 고정
        val h = (resources.displayMetrics.heightPixels * 0.32f).toInt()
        // Width is taken from the spec size whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    override fun onDraw(c: Canvas) {
        if (rowCount == 0 || longs.isEmpty()) return
        val dm = resources.displayMetrics
        val labelW = 50f * dm.density     // 왼쪽 가격 라벨 폭
        val padR = 6f * dm.density
        val padTop = 16f * dm.density
        val padBot = 16f * dm.density
        val chartL = labelW
        val chartR = width - padR
        val chartW = chartR - chartL
        val chartH = height - padTop - padBot
        // Example: chartH 300px with n=30 gives rowH 10px.
        val rowH = chartH / rowCount

        // 버킷별 총 청산(롱+숏) — 축 스케일 기준
        val rowTot = DoubleArray(rowCount) { i ->
            var t = 0.0
            for (li in levs.indices) {
                // getOrElse counts buckets past a row's end as 0. longs and shorts are indexed by
                // the position in levs, so each needs at least levs.size rows.
                t += longs[li].getOrElse(i) { 0.0 }
                t += shorts[li].getOrElse(i) { 0.0 }
            }
            t
        }
        val maxTot = rowTot.maxOrNull() ?: 0.0
        // The negated comparison also returns when maxTot is NaN.
        if (!(maxTot > 0.0)) return

        // 가격이 높은 행일수록 위에 그린다 (i=0 이 맨 아래)
        for (i in 0 until rowCount) {
            // Example: with rowCount 30, i=0 gives y = padTop + 29·rowH, which is the bottom row.
            val y = padTop + (rowCount - 1 - i) * rowH
            val barTop = y + rowH * 0.1f
            val barH = max(1f, rowH * 0.8f)

            // 레버리지별 롱+숏 합계를 왼쪽부터 이어 쌓고 레버리지마다 색을 구분
            var acc = 0.0
            val denom = maxTot
            for (li in levs.indices) {
                val v = longs[li].getOrElse(i) { 0.0 } + shorts[li].getOrElse(i) { 0.0 }
                if (v <= 0.0) continue
                // The largest row spans the full chartW. Example: with maxTot 200, a first segment
                // of 50 runs from chartL to chartL + 0.25·chartW.
                val x0 = chartL + (acc / denom).toFloat() * chartW
                acc += v
                val x1 = chartL + (acc / denom).toFloat() * chartW
                // Leverages without a TIER entry are drawn grey.
                barPaint.color = TIER[levs[li]] ?: 0xFF888888.toInt()
                c.drawRect(x0, barTop, x1, barTop + barH, barPaint)
            }
        }

        // 현재가 수평선
        run {
            // The price's offset in buckets times rowH is measured up from the chart bottom.
            // Example: start 100, bucket 10, price 150 and rowH 10 give 50px above the bottom.
            val yCur = chartH + padTop - ((price - start) / bucket).toFloat() * rowH
            barPaint.color = 0xFFE67A00.toInt()
            barPaint.strokeWidth = 1.5f * dm.density
            c.drawLine(chartL, yCur, chartR, yCur, barPaint)
            textPaint.color = 0xFFE67A00.toInt()
            textPaint.textAlign = Paint.Align.RIGHT
            val pTxt = String.format(Locale.US, "%,.0f", price)
            c.drawText("현재가 $pTxt", chartR - 2f * dm.density, yCur - 4 * dm.density, textPaint)
            textPaint.color = 0xFF8A91A0.toInt()
            textPaint.textAlign = Paint.Align.RIGHT
        }

        // 왼쪽 가격 라벨 (일부만 표시)
        val step = 6
        for (i in 0..step) {
            // Integer division spreads 7 labels across the rows. Example: rowCount 30 gives idx 0,
            // 4, 9, 14, 19, 24, 29.
            val idx = (rowCount - 1) * i / step
            val y = padTop + (rowCount - 1 - idx) * rowH + rowH / 2f
            val lbl = String.format(Locale.US, "%,.0f", bucketPrice(idx))
            // Labels are right-aligned to end 4dp left of the chart.
            c.drawText(lbl, chartL - 4 * dm.density, y + 4 * dm.density, textPaint)
        }

        // 롱/숏 라벨
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = 0xFF2FD38A.toInt()
        c.drawText("▲ 숏 청산 (현재가 위)", chartL + 2f * dm.density, padTop - 4 * dm.density, textPaint)
        textPaint.color = 0xFFFF4D6D.toInt()
        c.drawText("▼ 롱 청산 (현재가 아래)", chartL + 2f * dm.density, height - 2f * dm.density, textPaint)
    }

    /**
     * TIER is keyed by the leverage values found in levs.
     */
    companion object {
        // 레버리지 → 막대 색
        val TIER = mapOf(
            5 to 0xFF7B6CF0.toInt(),
            10 to 0xFF2A78D6.toInt(),
            25 to 0xFF1BAF7A.toInt(),
            50 to 0xFFEDA100.toInt(),
            100 to 0xFFE34948.toInt(),
        )
    }
}
