package com.torrolix.alarm

// 거래소·마켓 쌍. 파생시세(선물·미국 주식)도 거래소로 취급한다.
enum class Exchange(
    val id: String,
    val label: String,        // 피커에 보일 이름
    val quote: String,        // 기준 통화: KRW / USDT / USD
    val shortLabel: String,   // 짧은 이름
    val marketLabel: String,  // 시장 구분 (선물·종류)
    val legacy: Boolean = false   // true면 선택 목록(pickable)에서 제외
) {
    UPBIT("upbit", "업비트 현물", "KRW", "업비트", "원화 현물"),
    BITHUMB("bithumb", "빗썸 현물", "KRW", "빗썸", "원화 현물"),
    BINANCE("binance_f", "바이낸스 선물", "USDT", "바이낸스", "USDT 선물"),
    BYBIT("bybit_f", "바이비트 선물", "USDT", "바이비트", "USDT 선물"),
    OKX("okx_f", "OKX 선물", "USDT", "OKX", "USDT 선물"),
    BITGET("bitget_f", "비트겟 선물", "USDT", "비트겟", "USDT 선물"),
    US("us", "미국주식", "USD", "미국주식", "뉴욕 · 장중 30초"),
    KR("kr", "국내주식", "KRW", "국내주식", "코스피·코스닥", legacy = true),

    // 현물 항목: 새로 선택할 수는 없고, 기존 항목을 해석하기 위한 용도.
    BINANCE_SPOT("binance", "바이낸스 현물", "USDT", "바이낸스", "USDT 현물", legacy = true),
    BYBIT_SPOT("bybit", "바이비트 현물", "USDT", "바이비트", "USDT 현물", legacy = true),
    OKX_SPOT("okx", "OKX 현물", "USDT", "OKX", "USDT 현물", legacy = true),
    BITGET_SPOT("bitget", "비트겟 현물", "USDT", "비트겟", "USDT 현물", legacy = true);

    /** 현물 항목을 같은 거래소의 선물 항목으로 매핑한 기준 거래소. */
    val current: Exchange
        get() = when (this) {
            BINANCE_SPOT -> BINANCE
            BYBIT_SPOT -> BYBIT
            OKX_SPOT -> OKX
            BITGET_SPOT -> BITGET
            else -> this
        }

    /** 주식 시장 여부. */
    val isStock: Boolean get() = this == US || this == KR

    companion object {
        fun byId(id: String) = entries.firstOrNull { it.id == id } ?: UPBIT
        val pickable get() = entries.filter { !it.legacy }
    }
}
