/*
 * Routes each incoming FCM data message to a handler chosen by its payload fields: reminder
 * registration, the Lite engine, price-family alerts, state-change alerts, or catalog trading
 * signals. The checks run in a fixed order and each matching branch returns, so a payload is
 * handled by the first branch whose condition it meets. Every alert path ends in either a banner
 * (Banner.show) or a full-screen alarm (AlarmService.start), with mode and display taken from the
 * payload or from Prefs. On token refresh the token is stored and then registered through Device.
 */
package com.torrolix.alarm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SignalMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "InderFCM"
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        Log.d(TAG, "signal received: $d")

        // 1) 예약(reminders) 메시지
        val dtype = d["type"]?.trim()?.lowercase()
        // dtype is trimmed and lowercased, so " Reminder " matches too; if fromPush returns null
        // the payload is only logged and still consumed.
        if (dtype == "예약" || dtype == "reminder") {
            val e = ReminderStore.fromPush(this, d)
            Log.d(TAG, if (e != null) "reminder registered: ${e.title} ${e.scheduleText()}"
                       else "reminder invalid: $d")
            return
        }

        // 1-2) 라이트 시그널 — Lite 엔진으로.
        if (d["type"]?.trim() == "라이트") {
            // This check uses the trimmed raw type rather than dtype.
            Lite.handle(this, d)
            return
        }

        // 1-3) 가격 계열 알림 — 모드/표시 방식은 payload의 mode를 따른다.
        if (dtype in setOf("가격", "price", "김프", "숏", "탐욕", "고액", "청산", "공시")) {
            val mode = AlarmStyle.mode(d["mode"])
            val title = d["signal"]?.takeIf { it.isNotBlank() } ?: "가격 알람"
            // Example: target "100", condition ">=", message "hit" gives "설정가 100 >= · hit";
            // distinct drops a message identical to the target line.
            val body = listOfNotNull(
                d["target"]?.let { "설정가 $it ${d["condition"] ?: ""}" },
                d["message"],
            ).filter { it.isNotBlank() }.distinct().joinToString(" · ")
            val full = AlarmStyle.display(d["mode"]) == AlarmDisplay.FULL
            val (news, newsLink) = NewsLine.from(d)
            if (full) {
                AlarmService.start(this, title, d["exchange"] ?: "", d["ticker"] ?: "",
                    d["price"] ?: "", body, mode, news, newsLink)
                return
            }
            // The banner body puts the exchange before the price text, and blank parts are
            // removed.
            Banner.show(this, title, d["ticker"] ?: "", d["price"] ?: "",
                listOf(d["exchange"] ?: "", body).filter { it.isNotBlank() }.joinToString(" · "),
                mode, news, newsLink)
            return
        }

        // 2) 시그널 알림
        val type = d["signal"]?.trim() ?: ""

        // 2-1) 서버 STATE_DOM(도미넌스 변화) / STATE_OI(OI 변화) — 별도 토글을 따르고 항상 배너.
        if (type == "st_dom" || type == "st_oi") {
            // State alerts follow their own toggle and always use the fixed ticker "BTCUSDT" and
            // FOLLOW_PHONE, ignoring per-signal prefs.
            if (!Prefs.isStateAlarmOn(this, type)) {
                Log.d(TAG, "skip: $type off"); return
            }
            val title = d["title"]?.takeIf { it.isNotEmpty() } ?: "시그널 변화"
            val price = d["price"] ?: ""
            val msg = d["message"] ?: ""
            Banner.show(this, title, "BTCUSDT", price, msg, AlarmMode.FOLLOW_PHONE)
            return
        }

        // A blank signal that matched no earlier branch is dropped without a log line.
        if (type.isBlank()) return

        val tickerCode = d["ticker"]?.trim() ?: ""
        val price = d["price"]?.trim() ?: ""
        // The message is trimmed before and after removing the prefix, so " [통합] X" becomes "X".
        val m = (d["message"]?.trim() ?: "").removePrefix("[통합]").trim()

        // 티커 가드: 모르는 티커이거나 꺼둔 티커면 패스.
        val tk = Tickers.fromTv(this, tickerCode) ?: run {
            Log.d(TAG, "skip: unknown ticker '$tickerCode'"); return
        }
        if (!Prefs.isTickerEnabled(this, tk.code)) {
            Log.d(TAG, "skip: ticker ${tk.code} is off"); return
        }

        // 카탈로그에 있는데 꺼둔 시그널이면 패스. 카탈로그에 없으면 원본 그대로 표시.
        val sig = Signals.find(type)
        if (sig != null && !Prefs.isSignalOn(this, sig.id)) {
            Log.d(TAG, "skip: $type is off"); return
        }

        // Mode and style are looked up under the catalog's effective key, or under the raw signal
        // name for payloads not in the catalog.
        val code = sig?.let { Signals.effectiveKey(this, it) } ?: type   // 알림 모드/스타일 키
        val mode = Prefs.mode(this, code)
        val name = sig?.label ?: m.ifEmpty { type }

        // 타임프레임: payload interval > 카탈로그 tf > interval 원문
        val tf = Timeframe.fromTv(d["interval"])
        val tfLabel = tf?.label ?: sig?.tf?.label ?: (d["interval"]?.trim() ?: "")

        // 선물(fut) 시그널은 메시지 우선, 비었으면 카탈로그 설명. 그 외는 카탈로그 설명 우선.
        val isFut = sig?.cat == "fut"
        // isFut is true only when sig is non-null, so the !! here always has a value.
        val desc = if (isFut) m.ifEmpty { sig!!.desc } else sig?.desc ?: m

        // 선물 시그널을 사용자가 따로 설정하지 않았다면 level 3만 풀스크린, 나머지는 배너.
        val display = if (isFut && !Prefs.hasStyle(this, code)) {
            // level is compared as the exact string "3"; any other value or a missing level gives
            // a banner.
            if (d["level"] == "3") AlarmDisplay.FULL else AlarmDisplay.BANNER
        } else {
            Prefs.display(this, code)
        }
        if (display == AlarmDisplay.BANNER) {
            Banner.show(this, listOf(name, tfLabel).filter { it.isNotBlank() }.joinToString(" · "),
                tk.symbol, price, desc, mode)
            return
        }
        AlarmService.start(this, name, tfLabel, tk.symbol, price, desc, mode)
    }

    // FCM 토큰이 바뀌면 저장 + 서버에 재등록.
    override fun onNewToken(token: String) {
        Log.d(TAG, "new FCM token: $token")
        // The token is saved before registration is attempted.
        Prefs.setToken(this, token)
        Device.register(this, token)
    }
}
