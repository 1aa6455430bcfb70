/*
 * Caches the device id and sends it to the server through DataApi.registerDevice, together with
 * the push token and app details, logging only the outcome.
 */
package com.torrolix.alarm

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject

// 기기 id(ChatPrefs.deviceId)와 FCM 토큰을 서버에 등록한다.
object Device {
    @Volatile var id: String = ""

    fun init(ctx: Context): String {
        // The id is read once per process through the application context; @Volatile makes a value
        // written on one thread visible to the others.
        if (id.isEmpty()) id = ChatPrefs.deviceId(ctx.applicationContext)
        return id
    }

    // 토큰이 비어 있으면 등록하지 않는다.
    fun register(ctx: Context, token: String?) {
        // init runs before the token check, so the device id is created and cached even when
        // registration is skipped.
        val d = init(ctx)
        if (token.isNullOrBlank()) return
        // A failed package lookup and a null versionName both end up as "?".
        val ver = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Throwable) { null } ?: "?"
        val body = JSONObject()
            .put("device", d)
            .put("token", token)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("app", ver)
            .put("channel", "store")
            .put("pkg", ctx.packageName)
        DataApi.registerDevice(body) { res, err ->
            if (err != null) Log.w("InderDevice", "register fail: $err") else Log.d("InderDevice", "registered: $res")
        }
    }
}
