package com.milaria.parent.data

data class TimeStatus(
    val used: Int,
    val allowed: Int,    // 한도(분)
    val left: Int,       // 최종 남은 분 (음수=무제한)
    val granted: Int,    // 보상으로 받은 분
    val net: Boolean = false,
    val at: Long = 0L,
    val bonus: Int = 0,  // 보너스로 더해진 분
) {
    /**
     * Any negative left means unlimited, regardless of allowed.
     */
    val unlimited: Boolean get() = left < 0
}
