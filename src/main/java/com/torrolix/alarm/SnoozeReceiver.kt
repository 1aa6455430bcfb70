/*
 * Restarts AlarmService from a snooze broadcast, passing the alarm details read from the intent
 * and its mode extra.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 스누즈 — AlarmService 재시작 */
class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val a = AlarmInfo.from(intent)
        val mode = runCatching {
            // A missing or unknown mode name falls back to FOLLOW_PHONE.
            AlarmMode.valueOf(intent.getStringExtra("mode") ?: "")
        }.getOrDefault(AlarmMode.FOLLOW_PHONE)
        AlarmService.start(ctx, a.signal, a.timeframe, a.ticker, a.price, a.message, mode, a.news, a.newsUrl)
    }
}
