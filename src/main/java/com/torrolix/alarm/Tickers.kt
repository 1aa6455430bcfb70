/*
 * Keeps the coin code list in private shared preferences, with the defaults always first and user
 * additions stored as one comma-joined string. Every read and write goes through codes(), so add
 * and remove rebuild the stored list from the current order.
 */
package com.torrolix.alarm

import android.content.Context

object Tickers {
    private val DEFAULT = listOf("BTC", "ETH")

    private val NAMES = mapOf(
        "BTC" to "비트코인", "ETH" to "이더리움", "XRP" to "리플", "SOL" to "솔라나",
        "DOGE" to "도지", "ADA" to "에이다", "BNB" to "비앤비", "TRX" to "트론",
        "AVAX" to "아발란체", "LINK" to "체인링크", "DOT" to "폴카닷", "SUI" to "수이",
        "PEPE" to "페페", "TON" to "톤", "LTC" to "라이트코인"
    )

    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /** 순서: 기본(BTC, ETH) 먼저, 이후 사용자가 추가한 순서대로. */
    fun codes(ctx: Context): List<String> {
        // A missing or empty value splits to one blank entry, which the filter drops.
        val extra = sp(ctx).getString("tickers_extra", "")!!
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return (DEFAULT + extra).distinct()
    }

    fun all(ctx: Context): List<Ticker> = codes(ctx).map {
        Ticker(it, NAMES[it] ?: it, "${it}USDT")
    }

    fun add(ctx: Context, code: String) {
        // For example, "btcusdt.p" becomes "BTCUSDT.P", then "BTCUSDT", then "BTC".
        val c = code.uppercase().trim().removeSuffix(".P").removeSuffix("USDT")
        if (c.isEmpty() || c in codes(ctx)) return
        // Defaults are left out of storage because codes() prepends them again.
        val extra = codes(ctx).filterNot { it in DEFAULT } + c
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    fun remove(ctx: Context, code: String) {
        // Defaults can never be removed, since they are not stored.
        val extra = codes(ctx).filterNot { it in DEFAULT || it == code }
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    /** TradingView exchange ticker (예 "BINANCE:BTCUSDT.P" / "BTCUSDT") → 등록된 종목 매핑. */
    fun fromTv(ctx: Context, raw: String?): Ticker? {
        val t = raw?.trim()?.uppercase() ?: return null
        // Input without a colon is used whole.
        val core = t.substringAfter(':')
        return all(ctx).filter { core.startsWith(it.code) }.maxByOrNull { it.code.length }   // 가장 긴 코드 (ETHFI ≠ ETH)
    }
}
