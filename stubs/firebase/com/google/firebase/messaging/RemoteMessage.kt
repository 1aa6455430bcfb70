// Firebase Cloud Messaging의 RemoteMessage를 대신하는 스텁: 푸시의 data 맵만 담는다.
package com.google.firebase.messaging

/**
 * Unlike Firebase's RemoteMessage, this carries only data, no sender or notification.
 */
class RemoteMessage(val data: Map<String, String>)
