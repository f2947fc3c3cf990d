/*
 * Auth failure carrying a machine-readable errorCode beside the message.
 */
package com.milaria.store

class LkAuthException(val errorCode: String, message: String) : Exception(message)
