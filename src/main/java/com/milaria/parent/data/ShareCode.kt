package com.milaria.parent.data

/** 부모끼리 연동 코드와 그 만료 시각(epoch ms). */
data class ShareCode(val code: String, val expiresAtMillis: Long)
