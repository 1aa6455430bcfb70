/*
 * Describes a reminder and its repeat rule, and converts it to and from JSON. It also computes the
 * next firing time and builds a Korean schedule label. The hour and minute always come from
 * firstAt, in the default time zone.
 */
package com.torrolix.alarm

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class Reminder(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    var firstAt: Long,            // 최초 예정 시각 (epoch ms)
    var repeat: Repeat = Repeat.ONCE,
    var weekdays: Set<Int> = emptySet(),   // Calendar.DAY_OF_WEEK 값들 (WEEKLY용)
    var mode: AlarmMode = AlarmMode.FOLLOW_PHONE,
    var enabled: Boolean = true,
    var display: AlarmDisplay = AlarmDisplay.FULL
) {
    /**
     * Enums are stored by name, and display is stored by its id. fromJson reads these same keys
     * back.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("firstAt", firstAt)
        put("repeat", repeat.name); put("weekdays", JSONArray(weekdays.toList()))
        put("mode", mode.name); put("enabled", enabled); put("display", display.id)
    }

    /** 다음 알람 시각 계산. 없으면 null */
    fun nextTrigger(now: Long = System.currentTimeMillis()): Long? {
        val base = Calendar.getInstance().apply { timeInMillis = firstAt }
        val hour = base.get(Calendar.HOUR_OF_DAY); val minute = base.get(Calendar.MINUTE)
        // cal starts as today at firstAt's hour and minute, with seconds zeroed. Each repeating
        // branch moves it forward from there.
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        return when (repeat) {
            // ONCE ignores cal and returns null when firstAt equals now or has passed.
            Repeat.ONCE -> if (firstAt > now) firstAt else null
            Repeat.DAILY -> {
                // Example: with firstAt at 07:00 and now at 09:30, today's 07:00 has passed, so
                // the result is tomorrow at 07:00.
                if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_MONTH, 1)
                cal.timeInMillis
            }
            Repeat.WEEKLY -> {
                // If no weekdays are chosen, the reminder repeats on firstAt's own weekday.
                val days = if (weekdays.isEmpty()) setOf(base.get(Calendar.DAY_OF_WEEK)) else weekdays
                // The loop checks today and up to seven following days. That is enough to reach
                // the next chosen weekday even when today's slot has passed.
                for (i in 0..7) {
                    if (cal.get(Calendar.DAY_OF_WEEK) in days && cal.timeInMillis > now) break
                    cal.add(Calendar.DAY_OF_MONTH, 1)
                }
                cal.timeInMillis
            }
            Repeat.MONTHLY -> {
                val dom = base.get(Calendar.DAY_OF_MONTH)
                // The day is clamped to the month's length. For example, day 31 becomes 30 in a
                // 30-day month.
                cal.set(Calendar.DAY_OF_MONTH, minOf(dom, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
                if (cal.timeInMillis <= now) {
                    // Moves to the next month and clamps the day again to that month's length.
                    cal.set(Calendar.DAY_OF_MONTH, 1); cal.add(Calendar.MONTH, 1)
                    cal.set(Calendar.DAY_OF_MONTH, minOf(dom, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
                }
                cal.timeInMillis
            }
        }
    }

    fun scheduleText(): String {
        val fmtFull = SimpleDateFormat("M/d HH:mm", Locale.KOREA)
        val fmtTime = SimpleDateFormat("HH:mm", Locale.KOREA)
        return when (repeat) {
            Repeat.ONCE -> fmtFull.format(firstAt)
            Repeat.DAILY -> "매일 ${fmtTime.format(firstAt)}"
            Repeat.WEEKLY -> {
                // Index 0 is blank, so Calendar.DAY_OF_WEEK values 1 (Sunday) to 7 index the list
                // directly.
                val names = listOf("", "일", "월", "화", "수", "목", "금", "토")
                "매주 ${weekdays.sorted().joinToString("") { names[it] }} ${fmtTime.format(firstAt)}"
            }
            Repeat.MONTHLY -> {
                val dom = Calendar.getInstance().apply { timeInMillis = firstAt }.get(Calendar.DAY_OF_MONTH)
                "매월 ${dom}일 ${fmtTime.format(firstAt)}"
            }
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Reminder {
                val wd = mutableSetOf<Int>()
            o.optJSONArray("weekdays")?.let { arr -> for (i in 0 until arr.length()) wd.add(arr.getInt(i)) }
            return Reminder(
                id = o.getString("id"),
                title = o.getString("title"),
                firstAt = o.getLong("firstAt"),
                repeat = runCatching { Repeat.valueOf(o.getString("repeat")) }.getOrDefault(Repeat.ONCE),
                weekdays = wd,
                mode = runCatching { AlarmMode.valueOf(o.getString("mode")) }.getOrDefault(AlarmMode.FOLLOW_PHONE),
                enabled = o.optBoolean("enabled", true),
                display = if (o.optString("display") == "banner") AlarmDisplay.BANNER else AlarmDisplay.FULL
            )
        }
    }
}
