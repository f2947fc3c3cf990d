package com.milaria.store

/**
 * Implementations stop the listener's updates when remove() is called.
 */
interface ListenerRegistration {
    fun remove()
}
