/*
 * Checks that reminder push messages are stored and scheduled with AlarmManager. It also checks
 * that a fired reminder starts AlarmService and is scheduled again. Finally, it checks that
 * Reminder.nextTrigger picks the right next instant for one-off, weekly and monthly reminders.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val server = backend()
    @After fun tearDown() = server.stop()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun push() {
        val svc = Robolectric.buildService(SignalMessagingService::class.java).create().get()
        // Without a "time" entry, the message stores no reminder.
        svc.onMessageReceived(RemoteMessage(mapOf("type" to "예약", "title" to "회의")))
        assertTrue(ReminderStore.all(app).isEmpty())
        // The time is one hour from now, so the daily reminder's next trigger is still this
        // instant.
        val at = System.currentTimeMillis() + 3_600_000
        svc.onMessageReceived(RemoteMessage(mapOf("type" to "예약", "title" to "회의", "time" to "$at", "repeat" to "daily")))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val a = am.nextScheduledAlarm!!
        assertEquals(ReminderStore.all(app).single().nextTrigger(), a.triggerAtTime)
        app.getSystemService(AlarmManager::class.java).cancel(a.operation)  // 울린 알람은 목록에서 빠진다
        // Runs the receiver with the intent saved in the alarm's PendingIntent, as if the alarm
        // had gone off.
        ReminderReceiver().onReceive(app, shadowOf(a.operation).savedIntent)
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The clock has not reached the trigger time, so rescheduling lands on the same instant.
        assertEquals(a.triggerAtTime, am.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test fun nextTrigger() {
        fun t(m: Int, d: Int, h: Int) = Calendar.getInstance().apply { clear(); set(2025, m, d, h, 0) }.timeInMillis
        val now = t(3, 2, 10)  // 2025-04-02 수요일
        // A one-off reminder whose time, April 1 at 09:00, has already passed gives null.
        assertNull(Reminder(title = "a", firstAt = t(3, 1, 9)).nextTrigger(now))
        val wk = Reminder(title = "a", firstAt = t(0, 1, 9), repeat = Repeat.WEEKLY, weekdays = setOf(Calendar.MONDAY, Calendar.FRIDAY))
        // The reminder repeats on Monday and Friday; from Wednesday April 2 at 10:00, the next
        // trigger is Friday April 4 at 09:00.
        assertEquals(t(3, 4, 9), wk.nextTrigger(now))
        // Monthly on the 31st: March 31 has passed and April has 30 days, so the trigger falls on
        // April 30.
        assertEquals(t(3, 30, 9), Reminder(title = "a", firstAt = t(0, 31, 9), repeat = Repeat.MONTHLY).nextTrigger(now))
    }
}
