/*
 * Wraps DataApi's generic alert endpoints with the "price" kind and turns replies into PriceAlert
 * objects. Each callback gets a result or null, together with the error string passed through
 * unchanged.
 */
package com.torrolix.alarm

import org.json.JSONObject

/** 가격 알람 — 서버(DataApi) 호출 모음. */
object PriceAlertApi {

    /**
     * A reply without an alerts array gives an empty list, not null.
     */
    fun list(cb: (List<PriceAlert>?, String?) -> Unit) {
        DataApi.alerts("price") { r, e ->
            cb(r?.let { (it.optJSONArray("alerts")?.objects() ?: emptyList()).map(PriceAlert::fromJson) }, e)
        }
    }

    /** 현재가와 서버가 매칭한 종목명. 시세가 없으면 null */
    fun price(exchange: Exchange, coin: String, cb: (Pair<Double, String?>?, String?) -> Unit) {
        DataApi.portPrice(exchange.id, coin) { r, e ->
            cb(r?.let { o -> o.doubleOrNull("price")?.let { it to o.optString("name").takeIf(String::isNotBlank) } }, e)
        }
    }

    fun create(dto: JSONObject, cb: (PriceAlert?, String?) -> Unit) {
        DataApi.alertSave("price", null, dto) { r, e -> cb(r?.let(PriceAlert::fromJson), e) }
    }

    fun update(id: String, dto: JSONObject, cb: (PriceAlert?, String?) -> Unit) {
        DataApi.alertSave("price", id, dto) { r, e -> cb(r?.let(PriceAlert::fromJson), e) }
    }

    fun delete(id: String, cb: (JSONObject?, String?) -> Unit) {
        DataApi.alertDelete("price", id, cb)
    }
}
