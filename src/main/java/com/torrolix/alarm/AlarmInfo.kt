/*
 * Carries one alarm's fields through an Intent. put writes each field as a string extra under its
 * property name, and from reads them back, turning missing required fields into empty strings
 * while news and newsUrl stay null.
 */
package com.torrolix.alarm

import android.content.Intent

/** 알람 한 건의 내용 — Intent extras 로 주고받는다. */
data class AlarmInfo(
    val signal: String,
    val timeframe: String,
    val ticker: String,
    val price: String,
    val message: String,
    val news: String? = null,
    val newsUrl: String? = null
) {
    /**
     * Returns the same Intent it was given, so the call can be chained.
     */
    fun put(i: Intent): Intent = i.putExtra("signal", signal).putExtra("timeframe", timeframe)
        .putExtra("ticker", ticker).putExtra("price", price).putExtra("message", message)
        .putExtra("news", news).putExtra("newsUrl", newsUrl)

    companion object {
        fun from(intent: Intent) = AlarmInfo(
            intent.getStringExtra("signal") ?: "",
            intent.getStringExtra("timeframe") ?: "",
            intent.getStringExtra("ticker") ?: "",
            intent.getStringExtra("price") ?: "",
            intent.getStringExtra("message") ?: "",
            intent.getStringExtra("news"),
            intent.getStringExtra("newsUrl")
        )
    }
}
