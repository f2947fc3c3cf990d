package com.milaria.parent.data

/** One entry of the change log: who did what, and when. */
data class ChangeEntry(
    val id: String,        // entry id
    val at: Long,          // when it happened
    val byUid: String,     // uid of who made it
    val byName: String,    // display name of who made it
    val action: String,    // kind of action
    val message: String,   // readable description
)
