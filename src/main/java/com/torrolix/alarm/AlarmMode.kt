package com.torrolix.alarm

// 알람 울림 방식: 무음모드여도 강제로 소리 / 진동만 / 폰 설정대로 / 소리·진동 없음.
enum class AlarmMode { FORCE, VIBRATE, FOLLOW_PHONE, SILENT }
