package com.torrolix.alarm

import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────
// /data 배열 응답을 List<JSONObject>로
// ─────────────────────────────────────────────────────────────
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

// NaN-안전 Double 옵션 필드 — 없거나 null·NaN이면 null
fun JSONObject.doubleOrNull(key: String): Double? =
    optDouble(key).takeIf { has(key) && !isNull(key) && !it.isNaN() }
