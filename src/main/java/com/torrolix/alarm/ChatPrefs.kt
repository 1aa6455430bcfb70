/*
 * Opens the app's private chat preferences file and keeps a per-install device id there, creating
 * a random UUID on first use and returning the stored one afterwards.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object ChatPrefs {
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inder_chat", Context.MODE_PRIVATE)
    fun deviceId(ctx: Context): String {
        val p = sp(ctx)
        return p.getString("device", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("device", it).apply()
        }
    }
}
