/*
 * Holds a pairing code with its device id and expiry time in milliseconds.
 */
package com.milaria.parent.data

data class PairingCode(val code: String, val deviceId: String, val expiresAtMillis: Long)
