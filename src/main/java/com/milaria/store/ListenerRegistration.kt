/*
 * Single-method handle whose remove() detaches a previously added listener.
 */
package com.milaria.store

fun interface ListenerRegistration {
    fun remove()
}
