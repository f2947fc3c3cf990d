/*
 * Immutable sign-in screen state: signed-in and loading flags, plus optional error and info text.
 */
package com.milaria.parent.ui

data class AuthUiState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null
)
