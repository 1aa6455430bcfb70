package com.torrolix.alarm

// 라이트 손님 알림 그룹. 그룹마다 방식 저장용 key 1개와 이 그룹에 드는 시그널 코드들을 가진다.

enum class LiteKind(val key: String, val label: String, val note: String, val codes: Set<String>, val defaultBanner: Boolean) {
    // 장기 추세전환 — 장기 상승/하락 추세전환 신호.
    TREND("lite:trend", "장기 추세전환", "하이킨아시 1일 마감 · 장기 상승/하락 추세전환", setOf("BUY_ALERT", "SELL_ALERT"), false),

    // 일봉 추세 마감 — 양봉/음봉 전환과 일봉 마감 요약. 기본은 배너.
    CLOSE(
        "lite:close",
        "일봉 추세 마감",
        "매일 마감 · 상승/하락추세 마감은 하나로 묶어서, 양봉·음봉 전환은 코인별로",
        setOf("12", "22", "LITE_SUMMARY"),
        true
    ),

    // 1일 괴리율 — 1일 상승/하락 괴리율.
    LV2("lite:lv2", "괴리율 1일", "장중 즉시 · 1일 상승/하락 괴리율", setOf("lv2_u_D", "lv2_d_D"), false),

    // 1일 거래량 — 1일 상승/하락 거래량.
    VOL("lite:vol", "거래량 1일", "장중 즉시 · 1일 상승/하락 거래량", setOf("A_1_D", "A_2_D"), false);

    companion object { fun of(code: String) = entries.firstOrNull { code in it.codes } }
}
