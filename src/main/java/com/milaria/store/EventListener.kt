package com.milaria.store

/** Receives one live-listener event — `(value, null)` on success, `(null, error)` on a
 *  failure. */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
