/*
 * Routes an incoming signal payload to either a banner or a full alarm, using a per-group style
 * stored in SharedPreferences. handle maps the signal code to a LiteKind group and stops if no
 * group matches or the group is switched off. It then reads that group's style to pick the mode
 * and display. Switches and styles share one preferences file, keyed by the group's key with an
 * "on:" or "style:" prefix.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

/** 라이트 손님이 받은 신호를 그룹에 설정된 방식 그대로 울림/배너로 보낸다.
 *  스위치와 방식은 SharedPreferences에 저장한다. */
object Lite {
    const val TYPE = "라이트"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Groups are on by default until setOn stores false.
     */
    fun isOn(ctx: Context, k: LiteKind): Boolean = sp(ctx).getBoolean("on:${k.key}", true)
    fun setOn(ctx: Context, k: LiteKind, on: Boolean) = sp(ctx).edit().putBoolean("on:${k.key}", on).apply()

    /** 그룹의 울림+화면보기 형식 (그룹키 기준, 기본 vibrate+그룹 기본 표시) */
    fun style(ctx: Context, k: LiteKind): String =
        sp(ctx).getString("style:${k.key}", null)
            ?: AlarmStyle.encode(AlarmMode.VIBRATE, if (k.defaultBanner) AlarmDisplay.BANNER else AlarmDisplay.FULL)
    fun setStyle(ctx: Context, k: LiteKind, v: String) = sp(ctx).edit().putString("style:${k.key}", v).apply()

    /** 라이트 손님용 제목 — 시그널 코드 → 문구. */
    val TITLE = mapOf(
        "BUY_ALERT" to "🟢 장기상승 추세전환", "SELL_ALERT" to "🔴 장기하락 추세전환",
        "12" to "🔴→🟢 하이킨 양봉 전환", "22" to "🟢→🔴 하이킨 음봉 전환",
        "lv2_u_D" to "⛔️ 1일 상승 괴리율", "lv2_d_D" to "⛔️ 1일 하락 괴리율",
        "A_1_D" to "🚀 1일 상승 거래량", "A_2_D" to "🤮 1일 하락 거래량",
        "LITE_SUMMARY" to "📅 일봉 마감"
    )

    /** data → 마스터 형식(제목/타이틀/가격/메시지)을 울림/배너로. */
    fun handle(ctx: Context, data: Map<String, String>) {
        val signal = data["signal"]?.trim() ?: ""
        // Codes that appear in no group's codes set are dropped silently, and so is a missing
        // signal.
        val kind = LiteKind.of(signal) ?: return
        if (!isOn(ctx, kind)) return

        val style = style(ctx, kind)
        val mode = AlarmStyle.mode(style)
        val ticker = data["ticker"] ?: ""
        val exch = data["exchange"] ?: ""
        val title = TITLE[signal] ?: signal          // 제목: 시그널→라이트 문구, 없으면 코드 그대로
        // A blank exchange is filtered out, so the subtitle is just "1일" rather than "1일 · ".
        val subtitle = listOf("1일", exch).filter { it.isNotBlank() }.joinToString(" · ")
        val price = data["price"] ?: ""
        val (nTitle, nLink) = NewsLine.from(data)

        // A banner gets the title and subtitle joined into one line, while the full alarm receives
        // them separately.
        if (AlarmStyle.display(style) == AlarmDisplay.BANNER) Banner.show(ctx, "$title · $subtitle", ticker, price, data["message"] ?: "", mode, nTitle, nLink)
        else AlarmService.start(ctx, title, subtitle, ticker, price, data["message"] ?: "", mode, nTitle, nLink)
    }
}
