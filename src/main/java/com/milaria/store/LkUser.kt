/*
 * Immutable account record; email may be null, isAnonymous marks anonymous sessions.
 */
package com.milaria.store

data class LkUser(val uid: String, val email: String?, val isAnonymous: Boolean)
