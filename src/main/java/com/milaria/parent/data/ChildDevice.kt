/*
 * Describes one child device; every field has a default, so a no-argument instance starts as
 * "pending" with null timestamps.
 */
package com.milaria.parent.data

data class ChildDevice(
    val id: String = "",
    val childName: String = "",
    val model: String = "",
    val status: String = "pending",
    val pairedAt: Long? = null,
    val lastSeenAt: Long? = null,
    val lockAll: Boolean = false,
    val sharedWithMe: Boolean = false
)
