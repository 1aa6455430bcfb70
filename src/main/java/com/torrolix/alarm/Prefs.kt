package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

object Prefs {
  private const val FILE = "inder_prefs"

  private const val KEY_TOKEN = "fcm_token"
  private const val KEY_LAST = "last_signal"

  private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  // 패키지명이 ".dev" 로 끝나면 개발용 앱.
  fun isDevApp(ctx: Context): Boolean = ctx.packageName.endsWith(".dev")

  // 신호 + 타임프레임 단위 on/off. 기본 ON.
  fun isEnabled(ctx: Context, signalId: String, tf: Timeframe): Boolean =
    sp(ctx).getBoolean("on:$signalId:${tf.name}", true)

  fun setEnabled(ctx: Context, signalId: String, tf: Timeframe, on: Boolean) =
    sp(ctx).edit().putBoolean("on:$signalId:${tf.name}", on).apply()

  // 신호 전체 on/off. 기본 ON.
  fun isSignalOn(ctx: Context, signalId: String): Boolean =
    sp(ctx).getBoolean("on:$signalId", true)

  fun setSignalOn(ctx: Context, signalId: String, on: Boolean) =
    sp(ctx).edit().putBoolean("on:$signalId", on).apply()

  // ── 모드 + 표시(신호 단위; 카테고리도 "cat:<key>" 키로 동일 취급) ───
  // 저장된 값이 없거나 읽을 수 없으면 "cat:" 키는 진동, 나머지는 기기 설정에 따름.
  // 표시는 "banner" 로 저장된 경우만 배너, 그 외엔 전체화면.
  fun mode(ctx: Context, signalId: String): AlarmMode {
    val default = if (signalId.startsWith("cat:")) AlarmMode.VIBRATE else AlarmMode.FOLLOW_PHONE
    return runCatching { AlarmMode.valueOf(sp(ctx).getString("mode:$signalId", null)!!) }
      .getOrDefault(default)
  }
  fun setMode(ctx: Context, signalId: String, mode: AlarmMode) =
    sp(ctx).edit().putString("mode:$signalId", mode.name).apply()

  fun display(ctx: Context, signalId: String): AlarmDisplay =
    if (sp(ctx).getString("disp:$signalId", null) == "banner") AlarmDisplay.BANNER
    else AlarmDisplay.FULL
  fun setDisplay(ctx: Context, signalId: String, d: AlarmDisplay) =
    sp(ctx).edit().putString("disp:$signalId", d.id).apply()

  fun hasStyle(ctx: Context, key: String): Boolean =
    sp(ctx).contains("mode:$key") || sp(ctx).contains("disp:$key")

  // ── 상태 알림 on/off(기본 OFF) ───────────────────────────
  fun isStateAlarmOn(ctx: Context, id: String): Boolean = sp(ctx).getBoolean("stalarm:$id", false)
  fun setStateAlarmOn(ctx: Context, id: String, on: Boolean) =
    sp(ctx).edit().putBoolean("stalarm:$id", on).apply()

  // 종목 단위 on/off(기본 ON)
  fun isTickerEnabled(ctx: Context, code: String): Boolean = sp(ctx).getBoolean("ticker:$code", true)
  fun setTickerEnabled(ctx: Context, code: String, on: Boolean) =
    sp(ctx).edit().putBoolean("ticker:$code", on).apply()

  // ── FCM 등록 토큰 ──
  fun token(ctx: Context): String? = sp(ctx).getString(KEY_TOKEN, null)
  fun setToken(ctx: Context, token: String) = sp(ctx).edit().putString(KEY_TOKEN, token).apply()

  // ── 마지막 수신 신호 ───────────────────────────────
  fun lastSignal(ctx: Context): String? = sp(ctx).getString(KEY_LAST, null)
  fun setLastSignal(ctx: Context, text: String) = sp(ctx).edit().putString(KEY_LAST, text).apply()
}
