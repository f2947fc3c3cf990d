package com.milaria.parent.data

/** 아이가 보낸 앱 사용 요청 한 건. sessionId 는 펼쳐 볼 요청을 고르는 데 쓴다. */
data class UnblockRequest(
    val id: String,
    val at: Long,
    val pkg: String,
    val label: String,
    val sessionId: String,
)
