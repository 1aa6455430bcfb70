/*
 * Persists the holding list as one JSON array string in shared preferences; every change reads the
 * whole list, edits it in memory and rewrites it through save.
 */
package com.torrolix.alarm

import android.content.Context
import org.json.JSONArray

object HoldingStore {
    private const val KEY = "portfolio"
    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Any parse failure, even one malformed entry, makes the whole result an empty list instead of
     * throwing.
     */
    fun all(ctx: Context): List<Holding> = runCatching {
        val arr = JSONArray(sp(ctx).getString(KEY, "[]")!!)
        (0 until arr.length()).map { Holding.from(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun save(ctx: Context, list: List<Holding>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // 같은 id 항목은 새 항목으로 교체
    fun upsert(ctx: Context, h: Holding) = save(ctx, all(ctx).filter { it.id != h.id } + h)
    fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.id != id })
}
