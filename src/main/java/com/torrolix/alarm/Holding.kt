/*
 * Models one held coin position and converts it to and from a JSONObject; since is written only
 * when non-null and read back as null when absent, so a round trip keeps it missing.
 */
package com.torrolix.alarm

import org.json.JSONObject

// 내 자산 (지갑 카드 하나)
data class Holding(
    val id: String,
    val ex: String,          // Exchange.id
    val coin: String,
    val buy: Double,
    val qty: Double,
    val since: Long? = null  // 편입 시각
) {
    val quote: String get() = PortEx.quote(ex)
    /**
     * Joins exchange and coin, so ex "a" with coin "BTC" gives "a:BTC"; holdings with different
     * ids can share one key.
     */
    val key: String get() = "$ex:$coin"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("ex", ex).put("coin", coin).put("buy", buy).put("qty", qty)
        .apply { since?.let { put("since", it) } }

    companion object {
        fun from(o: JSONObject) = Holding(
            o.getString("id"), o.getString("ex"), o.getString("coin"),
            o.getDouble("buy"), o.getDouble("qty"),
            if (o.has("since")) o.optLong("since") else null
        )
    }
}
