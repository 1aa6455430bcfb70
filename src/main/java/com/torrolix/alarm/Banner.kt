/*
 * Posts a high-priority notification for an alarm shown as a banner. show picks a notification
 * channel for the AlarmMode, and the channel sets the sound and vibration. It then takes a fresh
 * id from a counter and makes a tap open the link when one is given, or else the app's launch
 * intent. Ticker, price and message form the text, and the news line is added only in the expanded
 * view.
 */
package com.torrolix.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger

/** 배너 표시: 모드별 채널로 헤드업 알림. 누르면 뉴스 링크(있으면) 또는 앱을 연다. */
object Banner {
    /**
     * Seeded from the current seconds modulo 1,000,000 and incremented on each show. Each
     * notification and its PendingIntent request code therefore get a new value within the
     * process.
     */
    private val nextId = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt())

    fun show(
        ctx: Context, title: String, ticker: String, price: String, message: String,
        mode: AlarmMode, news: String? = null, link: String? = null
    ) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val channel = channel(nm, mode)
        val id = nextId.incrementAndGet()
        val open = if (!link.isNullOrBlank()) Intent(Intent.ACTION_VIEW, Uri.parse(link))
                   else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = open?.let {
            PendingIntent.getActivity(ctx, id, it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        }
        // Example: ticker "BTC", price "" and message "up" give "BTC · up". Blank parts are
        // dropped so that no stray separator appears.
        val text = listOf("$ticker $price".trim(), message).filter { it.isNotBlank() }.joinToString(" · ")
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                listOfNotNull(text, news?.let { "📰 $it" }).filter { it.isNotBlank() }.joinToString("\n")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { nm.notify(id, n) }     // 알림 권한이 없으면 조용히 무시
    }

    /** 모드별 채널: 강제=알람 소리+진동, 기기 설정=기본 알림음+진동, 진동=진동만, 무음=둘 다 없음. */
    private fun channel(nm: NotificationManager, mode: AlarmMode): String {
        // Each mode maps to a fixed channel id. Creating a channel that already exists does not
        // change the sound or vibration it was first created with.
        val (id, name) = when (mode) {
            AlarmMode.FORCE -> "banner_force" to "배너 · 강제 울림"
            AlarmMode.VIBRATE -> "banner_vibrate" to "배너 · 진동"
            AlarmMode.FOLLOW_PHONE -> "banner_phone" to "배너 · 기기 설정"
            AlarmMode.SILENT -> "banner_silent" to "배너 · 무음"
        }
        nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            when (mode) {
                AlarmMode.FORCE -> setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                AlarmMode.FOLLOW_PHONE -> {}     // 기본 알림음, 벨소리 모드를 따른다
                else -> setSound(null, null)
            }
            enableVibration(mode != AlarmMode.SILENT)
        })
        return id
    }
}
