/*
 * Handles a reminder's scheduled broadcast. It finds the reminder by the id extra, skips it if it
 * is disabled or gone, shows a banner or a full-screen alarm, then saves it back.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 예약 알람 시각 — 모드/표시대로 울리고, 한 번짜리는 끄고 반복은 다음 시각으로 다시 예약. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val r = ReminderStore.all(ctx).firstOrNull { it.id == id } ?: return
        if (!r.enabled) return
        if (r.display == AlarmDisplay.BANNER) Banner.show(ctx, r.title, "", "", r.scheduleText(), r.mode)
        else AlarmService.start(ctx, r.title, r.scheduleText(), "", "", "예약 알람", r.mode)
        // Saving a one-time reminder as disabled cancels its alarm. Other reminders are
        // rescheduled by save.
        if (r.repeat == Repeat.ONCE) r.enabled = false
        ReminderStore.save(ctx, r)
    }
}
