package com.milaria.parent.data

/**
 * As a data class, equality also compares iconB64, so the same pkg with different icons makes
 * unequal entries.
 */
data class InstalledAppInfo(val pkg: String, val label: String, val iconB64: String = "") // iconB64 = 앱 아이콘(base64); 기본값 ''
