// Firebase Cloud Messaging의 FirebaseMessagingService를 대신하는 스텁(Firebase는 여기서 받을 수 없다).
// SignalMessagingService가 쓰는 것만: 푸시 수신 onMessageReceived, 토큰 갱신 onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(msg: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
