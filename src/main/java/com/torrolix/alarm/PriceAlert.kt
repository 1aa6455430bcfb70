package com.torrolix.alarm

import java.util.Locale
import org.json.JSONObject

data class PriceAlert(
    val id: String,
    val exchange: Exchange,
    val coin: String,
    val price: Double,              // 목표 시세 (예: 102000)
    val condition: Condition,       // 이상 / 이하
    val repeat: AlertRepeat,        // 1회 / 매번
    val mode: AlarmMode,            // 알람 방식
    val memo: String,               // 사용자 메모
    val style: String = modeId(mode), // 저장된 알람 방식 문자열 (기본값: mode의 ID)
    val enabled: Boolean,           // 켜짐/꺼짐 토글
    val priceNow: Double?           // 시세 스냅샷 (없을 수 있음)
) {
    /**
     * 사용자가 붙인 알람 이름 (없을 수 있음).
     * 생성자 밖에 있으므로 equals/hashCode/copy에는 포함되지 않는다.
     */
    var name: String? = null

    /** 표시용 라벨: 이름이 있으면 이름, 없으면 코인. */
    val displayCoin: String
        get() = name ?: coin

    /** 시세를 거래소 기준 통화에 맞춰 포맷한다. */
    fun priceText(p: Double = price) = formatPrice(p, exchange.quote)

    /** 사용자 표시 문구: 가격 + 기준 통화 + 조건 라벨. */
    fun conditionText(): String = "${priceText()} ${exchange.quote} ${condition.label}"

    companion object {
        /**
         * 저장된 알람 JSON 객체 1개를 PriceAlert로 복원. 값이 빠져있을 때를 대비해 optXxx를 쓴다.
         * 키는 두 가지 형태("ex"/"exchange", "cond"/"condition", "value"/"price")를 모두 읽는다.
         */
        fun fromJson(o: JSONObject): PriceAlert {
            val id = o.getString("id")
            val ex = Exchange.byId(o.optString("ex", o.optString("exchange")))
            val coin = o.optString("coin")
            val price = o.optDouble(if (o.has("value")) "value" else "price")
            val cond = Condition.byId(o.optString("cond", o.optString("condition")))
            val repeat = AlertRepeat.byId(o.optString("repeat"))
            val mode = modeById(o.optString("mode"))
            val style = o.optString("mode").ifBlank { "phone" }
            val memo = o.optString("memo").let { if (it == "null") null else it } ?: ""
            val enabled = o.optBoolean("enabled", true)
            val priceNow = o.optDouble("price_now").let { if (it.isNaN()) null else it }
            // 알람 이름 (비어 있거나 "null"이면 null)
            val name = o.optString("name").let { if (it.isNullOrBlank() || it == "null") null else it }
            val alert = PriceAlert(id, ex, coin, price, cond, repeat, mode, memo, style, enabled, priceNow)
            alert.name = name
            return alert
        }

        /** ':' 앞부분으로 판별: "force"/"vibrate"/"silent", 나머지는 FOLLOW_PHONE. */
        fun modeById(id: String?): AlarmMode = when (id?.substringBefore(':')) {
            "force" -> AlarmMode.FORCE
            "vibrate" -> AlarmMode.VIBRATE
            "silent" -> AlarmMode.SILENT
            else -> AlarmMode.FOLLOW_PHONE
        }
        fun modeId(m: AlarmMode): String = when (m) {
            AlarmMode.FORCE -> "force"
            AlarmMode.VIBRATE -> "vibrate"
            AlarmMode.FOLLOW_PHONE -> "phone"
            AlarmMode.SILENT -> "silent"
        }

        /**
         * 시세 포맷: KRW=100 이상 정수, 미만 소수 둘째 자리.
         * 그 외=1000 이상 소수 첫째 자리(".0"은 제거), 1 이상 둘째 자리, 미만 넷째 자리.
         */
        fun formatPrice(p: Double, quote: String): String = if (quote == "KRW") {
            if (p >= 100) "%,.0f".format(Locale.US, p) else "%,.2f".format(Locale.US, p)
        } else {
            when {
                p >= 1000 -> "%,.1f".format(Locale.US, p).removeSuffix(".0")
                p >= 1 -> "%.2f".format(Locale.US, p)
                else -> "%.4f".format(Locale.US, p)
            }
        }
    }
}
