// 앱 백엔드(app.backend.example)를 대신하는 로컬 서버 — 테스트와 로컬 실행용. 시세는 market.json 에서 읽고, 앱이 쓴 것은 메모리에 둔다.
package com.torrolix.alarm.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MarketBackend(seed: File = File("stubs/backend/market.json")) {
    private val t0 = System.currentTimeMillis() / 1000
    /** 시드 — "xxx_offset" 키는 불러올 때 "xxx" = 시작 시각 + offset(초)로 바뀐다 */
    val market: JSONObject = stamp(JSONObject(seed.readText(Charsets.UTF_8)))

    // ── 앱이 쓴 상태 (레코드마다 "_dev" = 만든 기기, 응답에서는 뺀다. "_dev" 없는 레코드는 모든 기기에 보인다) ──
    val alerts: Map<String, MutableList<JSONObject>> =
        listOf("movers", "shorts", "fng", "top", "liq", "kimchi", "price", "port").associateWith { mutableListOf<JSONObject>() }
    val devices = mutableMapOf<String, JSONObject>()
    val stars = mutableListOf<JSONObject>()
    val holdings = mutableListOf<JSONObject>()
    val manual = mutableListOf<JSONObject>()
    val liteOn: MutableSet<String> = linkedSetOf()
    val kimchiCoins: MutableList<String> = kimchiDefault()
    @Volatile var liqLoaded = true
    /** 받은 요청 경로 (테스트가 어느 화면이 불러왔는지 본다) */
    val hits: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val liteExtra = linkedSetOf<String>()   // 관심 목록 밖에서 토글로 들어온 코인
    private val liteSeen = mutableSetOf<String>()   // 한 번 목록에 든 코인 (처음 들 때만 자동으로 켠다)
    private var seq = 0
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val exKo = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸", "binance" to "바이낸스",
        "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟")

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { serve(it) }
        s.start(); server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null }

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private fun serve(ex: HttpExchange) {
        hits.add(ex.requestURI.path)
        val (code, res) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val dev = ex.requestHeaders.getFirst("X-Inder-Device") ?: ""
            200 to synchronized(this) { route(ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery), body, dev) }
        } catch (e: Fail) { e.code to JSONObject().put("error", e.message) }
        catch (e: Exception) { 500 to JSONObject().put("error", e.toString()) }
        val bytes = res.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JSONObject, dev: String): JSONObject {
        val p = path.trim('/').split('/')
        if (p[0] == "liq") return liq(p.drop(1).joinToString("/"), q)
        if (p[0] != "d") throw Fail(404, "없는 경로")
        if (p.size >= 3 && p[2] == "alerts" && p[1] in alerts) return alert(m, p[1], p.getOrNull(3), b, dev)
        val r = p.drop(1).joinToString("/")
        return when {
            r == "kimchi" -> kimchi(q["krw"] ?: "upbit", q["usd"] ?: "bybit", dev)
            m == "POST" && r == "kimchi/coins" -> {
                val c = b.optString("coin").uppercase()
                if (price("upbit", c) == null || price("binance", c) == null) throw Fail(404, "업비트와 바이낸스 양쪽에 상장된 코인만 돼요")
                if (c !in kimchiCoins) kimchiCoins.add(c)
                JSONObject().put("coins", JSONArray(kimchiCoins))
            }
            m == "DELETE" && r.startsWith("kimchi/coins/") -> {
                if (!kimchiCoins.remove(p[3].uppercase())) throw Fail(404, "목록에 없는 코인")
                JSONObject().put("coins", JSONArray(kimchiCoins))
            }
            r == "news" -> news(q["mode"] ?: "all", dev)
            r == "news/breaking" -> JSONObject().put("items", market.getJSONArray("breaking"))
            r == "news/watch" -> watch(dev)
            r == "news/watch/holdings" -> {
                holdings.removeAll { it.ofDev(dev) }
                for (h in b.optJSONArray("items").objs()) holdings.add(JSONObject(h.toString()).put("_dev", dev))
                liteJoin(dev); watch(dev)
            }
            r == "news/watch/star" -> {
                val mk = b.optString("market", "coin"); val sym = b.optString("sym").uppercase()
                stars.removeAll { it.ofDev(dev) && it.optString("market") == mk && it.optString("sym") == sym }
                if (b.optBoolean("on")) stars.add(JSONObject().put("market", mk).put("sym", sym).put("name", b.optString("name")).put("_dev", dev))
                liteJoin(dev); watch(dev)
            }
            r == "news/search" -> JSONObject().put("results", JSONArray(find(q["market"] ?: "coin", null, q["q"] ?: "").map {
                JSONObject().put("market", it.getString("market")).put("sym", it.getString("symbol")).put("name", it.getString("name")) }))
            m == "POST" && r == "news/manual" -> {
                val o = JSONObject(b.toString()).put("id", "m${++seq}").put("type", "manual").put("_dev", dev)
                manual.add(o); out(o)
            }
            m == "DELETE" && r.startsWith("news/manual/") -> {
                if (!manual.removeAll { it.optString("id") == p[3] && it.ofDev(dev) }) throw Fail(404, "없는 항목")
                JSONObject().put("ok", true)
            }
            r == "market/mini" -> JSONObject().put("items", JSONArray(coins().mapNotNull { c ->
                quote("binance", c)?.let { o ->
                    val now = o.getDouble("price"); val op = o.getDouble("open")
                    JSONObject().put("sym", c).put("price", now).put("open", op).put("series", JSONArray(listOf(op, (op + now) / 2, now)))
                } }))
            r == "pub/movers" -> movers()
            r == "pub/futstat" || r == "pub/futsig" || r == "pub/macro" -> market.getJSONObject(r.removePrefix("pub/"))
            r == "data" -> JSONObject().put("shorts", market.get("shorts")).put("fng", market.get("fng")).put("top", market.get("top"))
                .put("shorts_alerts", mine("shorts", dev)).put("fng_alerts", mine("fng", dev))
                .put("top_alerts", mine("top", dev)).put("liq_alerts", mine("liq", dev))
            r == "lite/info" -> lite(dev)
            r == "lite/toggle" -> {
                val c = b.optString("coin").uppercase(); val on = b.optBoolean("on")
                if (exKo.keys.none { price(it, c) != null }) throw Fail(404, "없는 코인")
                if (on && c !in liteOn && liteOn.size >= 20) throw Fail(400, "최대 20개까지 켤 수 있어요")
                if (c !in liteCoins(dev)) liteExtra.add(c)
                liteSeen.add(c)
                if (on) liteOn.add(c) else liteOn.remove(c)
                lite(dev)
            }
            r == "portfolio/price" -> {
                val ex = q["ex"] ?: ""; val c = (q["coin"] ?: "").uppercase()
                JSONObject().put("price", price(ex, c) ?: throw Fail(404, "없는 종목"))
                    .put("name", find(if (ex == "us" || ex == "kr") ex else "coin", null, "").firstOrNull { it.getString("symbol") == c }?.getString("name") ?: c)
            }
            r == "portfolio/quotes" -> {
                val arr = JSONArray()
                for (x in b.optJSONArray("items").objs()) {
                    val o = quote(x.optString("ex"), x.optString("coin")) ?: continue
                    val a = JSONObject().put("ex", x.optString("ex")).put("coin", x.optString("coin")).put("price", o.getDouble("price"))
                    if (b.optBoolean("with_change")) a.put("chg_pct", (o.getDouble("price") / o.getDouble("open") - 1) * 100)
                    arr.put(a)
                }
                JSONObject().put("quotes", arr)
            }
            r == "portfolio/search" -> {
                val mk0 = q["market"] ?: "coin"   // 거래소 id가 오면 그 거래소의 코인
                val (mk, ex) = if (mk0 == "coin" || mk0 == "us" || mk0 == "kr") mk0 to q["ex"] else "coin" to mk0
                JSONObject().put("results", JSONArray(find(mk, ex, q["q"] ?: "").map {
                    JSONObject().put("symbol", it.getString("symbol")).put("name", it.getString("name")).put("market", mk) }))
            }
            r == "portfolio/resolve" -> {
                val s = (q["q"] ?: "").trim().lowercase()
                val c = find("coin", null, "").firstOrNull { x -> listOf("symbol", "name", "name_en").any { x.optString(it).lowercase() == s } }
                    ?: throw Fail(404, "없는 종목")
                JSONObject().put("symbol", c.getString("symbol")).put("name", c.getString("name"))
            }
            r == "devices" -> { devices[b.optString("device")] = JSONObject(b.toString()); JSONObject().put("ok", true) }
            r == "me/forget" -> {
                for (l in alerts.values + listOf(stars, holdings, manual)) l.removeAll { it.optString("_dev") == dev }
                devices.remove(dev); liteOn.clear(); liteExtra.clear(); liteSeen.clear()
                kimchiCoins.clear(); kimchiCoins.addAll(kimchiDefault())
                JSONObject().put("ok", true)
            }
            else -> throw Fail(404, "없는 경로")
        }
    }

    /** 알림 CRUD — GET 목록 / POST 새로 / PUT 일부 고침 / DELETE */
    private fun alert(m: String, kind: String, id: String?, b: JSONObject, dev: String): JSONObject {
        val list = alerts.getValue(kind)
        val cur = id?.let { i -> list.firstOrNull { it.optString("id") == i && it.ofDev(dev) } ?: throw Fail(404, "없는 알림") }
        return when {
            m == "GET" && cur == null -> JSONObject().put("alerts", mine(kind, dev))
            m == "POST" -> JSONObject(b.toString()).put("id", "$kind${++seq}").put("_dev", dev).also { list.add(it) }.let { view(kind, it) }
            m == "PUT" && cur != null -> { for (k in b.keys()) if (k != "id") cur.put(k, b.get(k)); view(kind, cur) }
            m == "DELETE" && cur != null -> { list.remove(cur); JSONObject().put("ok", true) }
            else -> throw Fail(405, "지원하지 않는 요청")
        }
    }

    private fun kimchi(krw: String, usd: String, dev: String) = JSONObject()
        .put("usdt_krw", market.getDouble("usdt_krw")).put("coins", JSONArray(kimchiCoins))
        .put("rows", JSONArray(kimchiCoins.map { c ->
            JSONObject().put("coin", c).put("krw", price(krw, c) ?: JSONObject.NULL).put("usd", price(usd, c) ?: JSONObject.NULL)
                .put("premium", premium(c, krw, usd) ?: JSONObject.NULL) }))
        .put("alerts", mine("kimchi", dev))

    private fun movers(): JSONObject {
        val ps = coins().mapNotNull { c -> premium(c, "upbit", "bybit")?.let { JSONObject().put("sym", c).put("name", nameOf(c)).put("pct", it) } }
        return JSONObject(market.getJSONObject("movers").toString()).put("at", System.currentTimeMillis() / 1000)
            .put("kimp_hi", JSONArray(ps.sortedByDescending { it.getDouble("pct") }))
            .put("kimp_lo", JSONArray(ps.sortedBy { it.getDouble("pct") }))
    }

    private fun news(mode: String, dev: String): JSONObject {
        val watched = (stars + holdings).filter { it.ofDev(dev) }.map { it.optString("sym").uppercase() }.toSet()
        val items = market.getJSONArray("news").objs().filter { mode != "watch" || it.optString("sym").uppercase() in watched } +
            manual.filter { it.ofDev(dev) }.map { out(it) }
        return JSONObject().put("items", JSONArray(items.sortedByDescending { it.optLong("ts") }))
    }

    private fun watch(dev: String) = JSONObject()
        .put("stars", JSONArray(stars.filter { it.ofDev(dev) }.map { out(it) }))
        .put("holdings", JSONArray(holdings.filter { it.ofDev(dev) }.map { out(it) }))

    /** 라이트 코인 = 관심 목록(보유 + ☆)의 코인 + 토글로 들어온 코인 */
    private fun liteCoins(dev: String) = ((holdings + stars).filter { it.ofDev(dev) && it.optString("market", "coin") == "coin" }
        .map { it.optString("sym").uppercase() } + liteExtra).distinct()

    private fun liteJoin(dev: String) { for (c in liteCoins(dev)) if (liteSeen.add(c) && liteOn.size < 20) liteOn.add(c) }

    private fun lite(dev: String): JSONObject {
        val info = market.optJSONObject("lite")
        return JSONObject().put("coins", JSONArray(liteCoins(dev).map { c ->
            val label = exKo.entries.firstOrNull { price(it.key, c) != null }?.value ?: ""
            JSONObject().put("coin", c).put("on", c in liteOn).put("ex", label).put("ex_label", label)
                .put("last", info?.optJSONObject("last")?.optJSONArray(c) ?: JSONArray()).put("last_day", info?.optString("last_day") ?: "")
        })).put("count", liteOn.size).put("max", 20)
    }

    /** 청산 맵 — map: ±pct% 안의 격자, levels: 가격 아래 롱 / 위 숏 합계 상위 top 구간 */
    private fun liq(path: String, q: Map<String, String>): JSONObject {
        val g = market.optJSONObject("liqmap")
        if (!liqLoaded || g == null) throw Fail(503, "청산 맵 준비 중")
        val price = g.getDouble("price"); val start = g.getDouble("start"); val bk = g.getDouble("bucket")
        val levs = g.getJSONArray("levs").length()
        val pct = (q["pct"] ?: "15").toDouble() / 100
        fun mid(b: Int) = start + (b + 0.5) * bk
        fun cell(s: String, l: Int, b: Int) = g.getJSONArray(s).getJSONArray(l).optDouble(b, 0.0)
        fun sum(s: String, b: Int) = (0 until levs).sumOf { cell(s, it, b) }
        val rows = (0 until g.getInt("n")).filter { Math.abs(mid(it) / price - 1) <= pct }
        fun grid(s: String) = JSONArray((0 until levs).map { l -> JSONArray(rows.map { cell(s, l, it) }) })
        fun top(s: String, below: Boolean) = JSONArray(rows.filter { (mid(it) < price) == below }
            .sortedByDescending { sum(s, it) }.take((q["top"] ?: "3").toInt())
            .map { JSONObject().put("price", mid(it)).put("usd", sum(s, it) * price).put("pct", (mid(it) / price - 1) * 100) })
        return when (path) {
            "api/map" -> JSONObject(g.toString()).put("start", start + rows.first() * bk).put("n", rows.size)
                .put("long", grid("long")).put("short", grid("short"))
            "api/levels" -> JSONObject().put("long", top("long", true)).put("short", top("short", false))
            else -> throw Fail(404, "없는 경로")
        }
    }

    // ── 시드 읽기 ──
    private fun quote(ex: String, coin: String): JSONObject? =
        market.getJSONObject("prices").optJSONObject(ex.removeSuffix("_f"))?.optJSONObject(coin.uppercase())
    private fun price(ex: String, coin: String): Double? = quote(ex, coin)?.getDouble("price")
    private fun premium(c: String, krw: String, usd: String): Double? {
        val k = price(krw, c) ?: return null; val u = price(usd, c) ?: return null
        return (k / (u * market.getDouble("usdt_krw")) - 1) * 100
    }
    private fun coins() = find("coin", null, "").map { it.getString("symbol") }
    private fun nameOf(c: String) = find("coin", null, "").firstOrNull { it.getString("symbol") == c }?.getString("name") ?: c
    /** 카탈로그 검색: 시장 + (거래소에 시세가 있는 것) + 심볼·한글·영문 이름에 q 포함 */
    private fun find(mk: String, ex: String?, q: String): List<JSONObject> {
        val s = q.trim().lowercase()
        return market.getJSONArray("catalogue").objs().filter { c ->
            c.getString("market") == mk && (ex == null || price(ex, c.getString("symbol")) != null) &&
                listOf("symbol", "name", "name_en").any { c.optString(it).lowercase().contains(s) }
        }
    }
    private fun kimchiDefault() = market.getJSONArray("kimchi_coins").let { a -> (0 until a.length()).map { a.getString(it) } }.toMutableList()

    // ── 기기별 레코드 ──
    private fun JSONObject.ofDev(dev: String) = optString("_dev", dev) == dev
    private fun out(o: JSONObject) = JSONObject(o.toString()).apply { remove("_dev") }
    private fun view(kind: String, a: JSONObject) = out(a).also { o ->
        if (kind == "price") price(o.optString("exchange", o.optString("ex")), o.optString("coin"))?.let { o.put("price_now", it) }
    }
    private fun mine(kind: String, dev: String) = JSONArray(alerts.getValue(kind).filter { it.ofDev(dev) }.map { view(kind, it) })

    private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun stamp(o: JSONObject): JSONObject {
        for (k in o.keys().asSequence().toList()) {
            val v = o.get(k)
            if (k.endsWith("_offset")) { o.put(k.removeSuffix("_offset"), t0 + o.getLong(k)); o.remove(k) }
            else if (v is JSONObject) stamp(v)
            else if (v is JSONArray) for (i in 0 until v.length()) (v.get(i) as? JSONObject)?.let { stamp(it) }
        }
        return o
    }
}
