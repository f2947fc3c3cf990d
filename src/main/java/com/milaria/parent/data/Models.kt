/*
 * Turns model values into display text: a rule's effective group, a DNS mode label and how long
 * ago a device went offline.
 */
package com.milaria.parent.data

// overrideGroup 이면 그룹 없음으로 본다
val AppRuleInfo?.effectiveGroup: String?
    get() = this?.takeUnless { it.overrideGroup }?.group

/**
 * Any mode not listed falls to the else label.
 */
fun dnsLabel(mode: String, host: String): String = when (mode) {
    "off" -> "끔"
    "" -> "안 정함"
    "hostname" -> host.ifBlank { "지정(주소 없음)" }
    else -> "자동"
}

// 마지막 접속 후 20분 미만이면 null
fun offlineSince(lastSeenAt: Long?): String? {
    if (lastSeenAt == null) return null
    // A lastSeenAt in the future gives negative minutes, so null is returned.
    val minutes = (System.currentTimeMillis() - lastSeenAt) / 60_000
    if (minutes < 20L) return null
    // Units truncate, so 150 minutes gives 2 hours and 3000 minutes gives 2 days.
    return when {
        minutes < 60L -> "${minutes}분 전"
        minutes < 1440L -> "${minutes / 60}시간 전"
        else -> "${minutes / 1440}일 전"
    }
}
