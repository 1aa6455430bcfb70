/*
 * Rings an alarm as a foreground service. start packs an AlarmInfo and the mode name into an
 * intent. onStartCommand builds a silent high-importance notification whose content and
 * full-screen intents open AlarmActivity, promotes the service to the foreground, and ends any
 * previous output. It then plays sound or vibration by mode and tries to open the activity
 * directly. player and vibrator hold the current output so silence can end it; stop() stops the
 * service, which reaches silence through onDestroy.
 */
package com.torrolix.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** 전체화면 알람: 모드대로 울리고(소리/진동) AlarmActivity 를 띄우는 포그라운드 서비스. */
class AlarmService : Service() {

    companion object {
        private const val CHANNEL = "alarm"
        /**
         * A fixed id, so each new alarm replaces the same notification instead of stacking.
         */
        private const val NOTI_ID = 7001

        fun start(
            ctx: Context, title: String, subtitle: String, ticker: String, price: String, message: String,
            mode: AlarmMode, news: String? = null, newsUrl: String? = null
        ) {
            val i = AlarmInfo(title, subtitle, ticker, price, message, news, newsUrl)
                .put(Intent(ctx, AlarmService::class.java)).putExtra("mode", mode.name)
            // A service started this way must call startForeground soon after, which
            // onStartCommand does before any ringing.
            ContextCompat.startForegroundService(ctx, i)
        }

        /** 소리·진동을 멈추고 서비스 종료. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AlarmService::class.java))
        }
    }

    /**
     * Both are null when nothing is playing; ring sets them and silence clears them.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no alarm data, so the service stops itself; START_NOT_STICKY keeps
        // the system from recreating it after a kill.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        val info = AlarmInfo.from(intent)
        val modeName = intent.getStringExtra("mode") ?: AlarmMode.FOLLOW_PHONE.name
        // An unknown mode name falls back to FOLLOW_PHONE instead of throwing.
        val mode = runCatching { AlarmMode.valueOf(modeName) }.getOrDefault(AlarmMode.FOLLOW_PHONE)

        val screen = info.put(Intent(this, AlarmActivity::class.java)).putExtra("mode", modeName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the notification opens the most recent alarm.
        val pi = PendingIntent.getActivity(this, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists keeps its existing settings. Sound and
        // vibration are off here because ring produces them.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "알람", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null); enableVibration(false)     // 소리·진동은 서비스가 직접 낸다
        })
        // Blank parts are dropped; ticker "BTC" with an empty price and message "x" gives "BTC ·
        // x".
        val text = listOf("${info.ticker} ${info.price}".trim(), info.message).filter { it.isNotBlank() }.joinToString(" · ")
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(listOf(info.signal, info.timeframe).filter { it.isNotBlank() }.joinToString(" · "))
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setOngoing(true)
            .build()
        // A failure is only logged, and ringing still goes ahead.
        runCatching { startForeground(NOTI_ID, n) }.onFailure { Log.w("InderAlarm", "startForeground fail", it) }

        // Ends any alarm still sounding, so a second start does not leave the first looping player
        // running.
        silence()
        ring(mode)
        // A failed direct start is ignored; the full-screen intent on the notification is the
        // other path to the screen.
        runCatching { startActivity(screen) }
        return START_NOT_STICKY
    }

    private fun ring(mode: AlarmMode) {
        // If AudioManager is unavailable, the ringer is treated as normal.
        val ringer = getSystemService(AudioManager::class.java)?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        val force = mode == AlarmMode.FORCE
        // FORCE gives sound and vibration, VIBRATE gives vibration only, and SILENT gives neither.
        // FOLLOW_PHONE gives both in normal ringer mode, vibration only in vibrate mode, and
        // nothing in silent mode.
        val sound = force || (mode == AlarmMode.FOLLOW_PHONE && ringer == AudioManager.RINGER_MODE_NORMAL)
        val vibrate = force || mode == AlarmMode.VIBRATE ||
            (mode == AlarmMode.FOLLOW_PHONE && ringer != AudioManager.RINGER_MODE_SILENT)

        if (sound) {
            // 강제: 알람 스트림(무음이어도 울림). 기기 설정: 벨소리 스트림.
            val p = MediaPlayer().also { player = it }
            runCatching {
                p.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(if (force) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                // FORCE uses the alarm usage and the default alarm sound; otherwise the ringtone
                // usage and sound are used.
                p.setDataSource(this, RingtoneManager.getDefaultUri(
                    if (force) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_RINGTONE))
                // Loops until silence stops it.
                p.isLooping = true
                p.prepare()
                p.start()
            }.onFailure { Log.w("InderAlarm", "sound fail", it) }
        }
        if (vibrate) {
            vibrator = getSystemService(Vibrator::class.java)
            // Pattern: 0 ms delay, 800 ms on, 600 ms off; a repeat index of 0 loops the whole
            // pattern until cancel.
            runCatching { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0)) }
        }
    }

    private fun silence() {
        // stop can throw in some player states, so it is wrapped, and release runs either way.
        player?.let { p -> runCatching { p.stop() }; p.release() }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }

    override fun onDestroy() {
        silence()
        super.onDestroy()
    }
}
