package com.torrolix.alarm

import org.json.JSONObject

/** 라이트 손님 실시간감지 코인 선택 상태.
 *  서버가 내려주는 코인목록을 보관한다. */
object LiteSel {
    var count: Int = 0; private set
    var on: Set<String> = emptySet(); private set
    var known: Set<String> = emptySet(); private set
    /** 코인 → 거래소 라벨 문자열. 비어 있으면 넣지 않는다. */
    var ex: Map<String, String> = emptyMap(); private set
    var max: Int = 20; private set

    /** 서버 응답을 반영한다. null이거나 coins가 없으면 그대로 둔다. */
    fun apply(j: JSONObject?) {
        if (j == null) return
        val arr = j.optJSONArray("coins") ?: return
        val kn = linkedSetOf<String>(); val o = linkedSetOf<String>(); val exMap = linkedMapOf<String, String>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            kn.add(c.optString("coin"))
            val e = c.optString("ex").takeIf { it.isNotBlank() } ?: ""
            if (e.isNotEmpty()) exMap[c.optString("coin")] = e
            if (c.optBoolean("on")) o.add(c.optString("coin"))
        }
        on = o; known = kn; ex = exMap
        count = j.optInt("count", o.size); max = j.optInt("max", 20)
    }

    /** 서버 리스트를 받아 상태를 갱신한다 (네트워크). */
    fun load(done: () -> Unit = {}) {
        DataApi.liteInfo { j, _ -> apply(j); done() }
    }

    /** 코인을 실시간감지 추가/삭제. 성공 시 응답을 반영해 토스트 문구를 넘기고, 실패 시 사유를 넘긴다. */
    fun toggle(coin: String, onWant: Boolean, done: (String) -> Unit) {
        val c = coin.uppercase()
        DataApi.liteToggle(c, onWant) { j, err ->
            if (j == null) { done(err ?: "실패"); return@liteToggle }
            apply(j)   // 응답의 count/on/max 로 갱신
            done(if (onWant) "📡 $coin 실시간감지 켬 (${count}/${max})" else "$coin 실시간감지 끔")
        }
    }
}
