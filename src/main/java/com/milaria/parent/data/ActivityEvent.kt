package com.milaria.parent.data

/** One event of the activity feed. */
data class ActivityEvent(
    val id: String,
    val type: String,
    val message: String,
    val at: Long,          // when the event happened
)
