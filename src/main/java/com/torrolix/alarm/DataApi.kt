/*
 * Wraps the backend's HTTP endpoints as asynchronous calls that deliver either a JSONObject or an
 * error message on the main thread. Each public method hands a block to run, which executes it on
 * a small thread pool and posts the outcome back through the main Looper. Most blocks call
 * request, which prefixes the path with base plus "/d", writes an optional JSON body, and turns
 * any status of 400 or above into an exception carrying the server's "error" text. Heat-map calls
 * use liqGet under "/liq" instead. The two top-level extensions help callers unpack arrays and
 * optional numbers in these responses.
 */
package com.torrolix.alarm

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────
// /data 배열 응답을 List<JSONObject>로
// ─────────────────────────────────────────────────────────────
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

// NaN-안전 Double 옵션 필드 — 없거나 null·NaN이면 null
fun JSONObject.doubleOrNull(key: String): Double? =
    optDouble(key).takeIf { has(key) && !isNull(key) && !it.isNaN() }

/**
 * 백엔드 공통 클라이언트 (/d).
 */
object DataApi {
    private const val TAG = "InderDataApi"
    /**
     * Two worker threads, so at most two calls are in flight at once; later calls wait in the
     * pool's queue in submission order.
     */
    private val exec = Executors.newFixedThreadPool(2)
    /**
     * Posting through this handler makes every callback run on the UI thread, whichever worker
     * finished the work.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 백엔드 주소 (/d, /liq 의 앞부분). 테스트·로컬 실행은 127.0.0.1의 대역 서버로 바꾼다. */
    @Volatile var base = "https://app.backend.example"

    /** 김프 전체 데이터. */
    fun kimchi(krw: String, usd: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // krw and usd are placed into the query without encoding, so callers pass plain codes.
        JSONObject(request("GET", "/kimchi?krw=$krw&usd=$usd"))
    }
    fun addCoin(coin: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("POST", "/kimchi/coins", JSONObject().put("coin", coin)))
    }
    fun removeCoin(coin: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("DELETE", "/kimchi/coins/$coin"))
    }

    // ===== 김프 알림 =====
    fun kimchiAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // A null id means a new alert, so the body is POSTed to the collection; otherwise it is
        // PUT to that alert, e.g. id "7" gives PUT /kimchi/alerts/7.
        val method = if (id == null) "POST" else "PUT"
        val path = "/kimchi/alerts" + (if (id == null) "" else "/$id")
        JSONObject(request(method, path, body))
    }
    fun kimchiAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("DELETE", "/kimchi/alerts/$id"))
    }

    // ===== 실시간 뉴스 =====
    fun news(mode: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/news?mode=$mode"))
    }

    /** 미니 시세 스냅샷. */
    fun marketMini(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/market/mini"))
    }

    // ===== 급등주 (공개) =====
    fun movers(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/pub/movers"))
    }
    /** 급등주 알림 목록. */
    fun mvAlerts(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/movers/alerts"))
    }

    // ===== 선물수급 (공개) =====
    fun futstat(cb: (JSONObject?, String?) -> Unit) = run(cb) { JSONObject(request("GET", "/pub/futstat")) }
    fun futsig(cb: (JSONObject?, String?) -> Unit) = run(cb) { JSONObject(request("GET", "/pub/futsig")) }

    // ===== 거시지표 (공개) =====
    fun macro(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/pub/macro"))
    }

    // ===== 속보알림 =====
    fun newsBreaking(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/news/breaking"))
    }
    fun watchGet(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/news/watch"))
    }
    // ===== 시세 라이트 =====
    fun liteInfo(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/lite/info"))
    }
    fun liteToggle(coin: String, on: Boolean, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Sends {"coin": coin, "on": on}; the server's JSON reply is passed to cb unchanged.
        JSONObject(request("POST", "/lite/toggle", JSONObject().put("coin", coin).put("on", on)))
    }
    fun watchHold(body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("POST", "/news/watch/holdings", body))
    }
    fun watchStar(market: String, sym: String, on: Boolean, name: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // All four fields go in one JSON body; on decides whether the symbol is starred or
        // unstarred.
        JSONObject(request("POST", "/news/watch/star", JSONObject().put("market", market).put("sym", sym).put("on", on).put("name", name)))
    }
    fun newsSearch(market: String, q: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Only q is URL-encoded, so spaces and Korean text survive the query; market is inserted
        // as given.
        JSONObject(request("GET", "/news/search?market=$market&q=${java.net.URLEncoder.encode(q, "UTF-8")}"))
    }
    fun newsAdd(body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("POST", "/news/manual", body))
    }
    fun newsDelete(id: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("DELETE", "/news/manual/${java.net.URLEncoder.encode(id, "UTF-8")}"))
    }

    // ===== 전부보기 — 서버 /data =====
    fun data(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/data"))
    }

    // ===== 청산 히트맵 — /liq/api 직결 =====
    /** /api/map?pct */
    fun liqmap(pct: Int, cb: (JSONObject?, String?) -> Unit) = liqGet("/api/map?pct=$pct", cb)
    /** /api/levels?pct&top */
    fun liqLevels(cb: (JSONObject?, String?) -> Unit) = liqGet("/api/levels?pct=15&top=3", cb)
    /**
     * Builds the URL under base plus "/liq" rather than "/d", sets no method or headers, and so
     * issues a plain GET without the secret or device ID.
     */
    private fun liqGet(path: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        val c = URL("$base/liq$path").openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        try {
            val code = c.responseCode
            // For failure codes the error stream is read instead, and it can be null, hence the
            // safe calls.
            val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            // 503 gets its own message; any other status of 400 or above becomes "서버 오류" plus the
            // code, and the body read above is dropped.
            if (code >= 400) throw IllegalStateException(when (code) { 503 -> "청산 맵 준비 중"; else -> "서버 오류 $code" })
            // A null body becomes an empty string, which JSONObject rejects, so run reports it as
            // an error.
            JSONObject(body ?: "")
        } finally { c.disconnect() }
    }

    // ===== 숏알림 =====
    fun shortsAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        val method = if (id == null) "POST" else "PUT"
        val path = "/shorts/alerts" + (if (id == null) "" else "/$id")
        JSONObject(request(method, path, body))
    }
    fun shortsAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("DELETE", "/shorts/alerts/$id"))
    }

    // ===== kind별 알림 저장/삭제 =====
    fun alertSave(kind: String, id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // kind becomes the first path segment, so alertSave("kimchi", null, body, cb) reaches the
        // same endpoint as kimchiAlertSave(null, body, cb).
        val method = if (id == null) "POST" else "PUT"
        val path = "/$kind/alerts" + (if (id == null) "" else "/$id")
        JSONObject(request(method, path, body))
    }
    /** kind별 알림 목록. */
    fun alerts(kind: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/$kind/alerts"))
    }
    fun alertDelete(kind: String, id: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("DELETE", "/$kind/alerts/$id"))
    }

    // ===== 포트폴리오 =====
    /** items=[{ex,coin}] 시세 일괄 조회. */
    fun portQuotes(items: List<Pair<String, String>>, withChange: Boolean = false, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        val arr = JSONArray()
        // Each (ex, coin) pair becomes {"ex": ex, "coin": coin}; with_change is sent next to the
        // items array.
        for ((ex, coin) in items) arr.put(JSONObject().put("ex", ex).put("coin", coin))
        JSONObject(request("POST", "/portfolio/quotes", JSONObject().put("items", arr).put("with_change", withChange)))
    }
    /** 전종목 검색: market, q=이름/코드 */
    fun portSearch(q: String, market: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/portfolio/search?market=$market&q=${URLEncoder.encode(q, "UTF-8")}"))
    }
    /** 코인 검색: ex 거래소 지정 */
    fun coinSearch(q: String, ex: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/portfolio/search?market=coin&ex=$ex&q=${URLEncoder.encode(q, "UTF-8")}"))
    }
    /** 검색어를 코인 종목으로 해석 */
    fun coinResolve(q: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/portfolio/resolve?q=${URLEncoder.encode(q, "UTF-8")}"))
    }
    /** 현재가 1건: ex+coin */
    fun portPrice(ex: String, coin: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET", "/portfolio/price?ex=$ex&coin=${URLEncoder.encode(coin, "UTF-8")}"))
    }

    /** 디바이스 등록/갱신. */
    fun registerDevice(body: JSONObject, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("POST", "/devices", body))
    }

    /** 계정/데이터 삭제 요청. */
    fun forgetMe(cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Sends an empty JSON object and allows a 20-second read timeout instead of the default 8
        // seconds.
        JSONObject(request("POST", "/me/forget", JSONObject(), readMs = 20000))
    }

    private fun <T> run(cb: (T?, String?) -> Unit, work: () -> T) {
        exec.execute {
            // Captures any exception from work (network, HTTP status or JSON parsing) so the
            // worker thread never throws.
            val r = runCatching(work)
            main.post {
                r.onSuccess { cb(it, null) }
                // Exactly one of the two branches calls cb; the message falls back to "오류" when
                // the exception carries none.
                r.exceptionOrNull()?.let { Log.w(TAG, "api fail", it); cb(null, it.message ?: "오류") }
            }
        }
    }

    private fun request(method: String, path: String, body: JSONObject? = null, readMs: Int = 8000): String {
        // Every path is appended to base plus "/d", e.g. "/news/breaking" becomes base +
        // "/d/news/breaking"; base is read anew on each call.
        val c = URL("$base/d$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 8000
        c.readTimeout = readMs
        c.setRequestProperty("X-Inder-Secret", "YOUR_API_SECRET")
        // 기기 ID가 있을 때만 헤더로 전송
        if (Device.id.isNotEmpty()) c.setRequestProperty("X-Inder-Device", Device.id)
        try {
            if (body != null) {
                // doOutput must be set before outputStream is requested, or the body cannot be
                // written.
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is encoded as UTF-8, matching the charset declared in the Content-Type
                // header.
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request, and the body if one was written, then blocks
            // until the status arrives or the timeout fails it.
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            if (code >= 400) {
                // The error body is parsed as JSON; if parsing fails or "error" is blank, the
                // status is used instead, e.g. 404 with {"error":"not found"} gives "not found",
                // and 500 with an HTML page gives "서버 오류 500".
                val msg = runCatching { JSONObject(text ?: "").optString("error") }.getOrNull()
                throw IllegalStateException(if (!msg.isNullOrBlank()) msg else "서버 오류 $code")
            }
            // A missing stream yields an empty string, which the callers' JSONObject constructors
            // turn into a failure.
            return text ?: ""
        } finally {
            // Runs on success and on every exception, so each connection is released.
            c.disconnect()
        }
    }
}
