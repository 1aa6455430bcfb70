/*
 * Keeps reminders as a JSON array under one key in shared preferences and mirrors each one into an
 * AlarmManager alarm that fires ReminderReceiver. save replaces an entry by id, then schedules or
 * cancels it. remove cancels the alarm, then deletes the entry. fromPush parses push data into a
 * reminder and saves it. Every write first reads the full stored list.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/** 예약 알람 목록(SharedPreferences JSON) + AlarmManager 예약. */
object ReminderStore {
    private const val KEY = "reminders"
    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Unreadable stored JSON gives an empty list rather than an error.
     */
    fun all(ctx: Context): List<Reminder> = runCatching {
        val arr = JSONArray(sp(ctx).getString(KEY, "[]")!!)
        (0 until arr.length()).map { Reminder.fromJson(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    private fun write(ctx: Context, list: List<Reminder>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // 같은 id 는 교체. 켜져 있으면 다음 시각으로 예약, 꺼져 있으면 예약 해제.
    fun save(ctx: Context, r: Reminder) {
        // Filtering then appending moves a replaced reminder to the end of the list.
        write(ctx, all(ctx).filter { it.id != r.id } + r)
        if (r.enabled) schedule(ctx, r) else cancel(ctx, r.id)
    }

    fun remove(ctx: Context, id: String) {
        cancel(ctx, id)
        write(ctx, all(ctx).filter { it.id != id })
    }

    fun cancel(ctx: Context, id: String) {
        ctx.getSystemService(AlarmManager::class.java).cancel(pending(ctx, id))
    }

    /**
     * Request code and target are built the same way for scheduling and cancelling, so cancel
     * finds the alarm for the same id. FLAG_UPDATE_CURRENT refreshes the id extra.
     */
    private fun pending(ctx: Context, id: String) = PendingIntent.getBroadcast(
        ctx, id.hashCode(), Intent(ctx, ReminderReceiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun schedule(ctx: Context, r: Reminder) {
        // With no upcoming time there is nothing to fire, so any existing alarm is cancelled.
        val at = r.nextTrigger() ?: return cancel(ctx, r.id)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = pending(ctx, r.id)
        // 정확한 알람 권한이 없으면 일반 알람으로.
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
            .onFailure { am.set(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    /** 푸시(type 예약)로 온 예약: title, time(epoch ms 또는 "yyyy-MM-dd HH:mm" 서울), repeat, weekdays, mode. */
    fun fromPush(ctx: Context, data: Map<String, String>): Reminder? {
        val title = data["title"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val t = data["time"]?.trim() ?: return null
        // A numeric time is taken as epoch milliseconds. Any other value must parse strictly as
        // Seoul local time, or the push is ignored.
        val at = t.toLongOrNull() ?: runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).apply {
                timeZone = TimeZone.getTimeZone("Asia/Seoul"); isLenient = false
            }.parse(t)!!.time
        }.getOrNull() ?: return null
        // Unknown repeat names default to ONCE, and non-numeric weekday entries are dropped. mode
        // and display both come from the same mode string.
        val r = Reminder(
            title = title,
            firstAt = at,
            repeat = Repeat.values().firstOrNull { it.name.equals(data["repeat"]?.trim(), ignoreCase = true) } ?: Repeat.ONCE,
            weekdays = data["weekdays"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet(),
            mode = AlarmStyle.mode(data["mode"]),
            display = AlarmStyle.display(data["mode"])
        )
        // A reminder with no future trigger is rejected before it is stored.
        if (r.nextTrigger() == null) return null
        save(ctx, r)
        return r
    }
}
