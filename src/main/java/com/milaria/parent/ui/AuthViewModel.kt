/*
 * Each sign-in path goes through run, which sets loading, awaits the Task that LkAuth returns and
 * stores a readable error or null. signedIn is updated separately by an auth-state listener, so it
 * changes even when no request from this class is running. The listener is added in init and must
 * be removed in onCleared with the same instance.
 */
package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Task
import com.milaria.store.LkAuth
import com.milaria.store.LkAuthException
import com.milaria.store.LkUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** 로그인 화면의 상태와 동작. signedIn 은 LkAuth 의 상태를 따라가므로 남아 있는 세션이면 로그인된 채로 시작한다. */
class AuthViewModel : ViewModel() {
    private val _state = MutableStateFlow(AuthUiState(signedIn = LkAuth.currentUser != null))
    val state: StateFlow<AuthUiState> = _state

    /**
     * The listener is kept in a field so that exactly this instance can be removed later; it
     * touches only signedIn and leaves loading and error to run.
     */
    private val listener: (LkAuth) -> Unit = { auth -> _state.update { it.copy(signedIn = auth.currentUser != null) } }

    init { LkAuth.addAuthStateListener(listener) }

    fun signIn(email: String, password: String) = run { LkAuth.signInWithEmailAndPassword(email, password) }
    fun signUp(email: String, password: String) = run { LkAuth.createUserWithEmailAndPassword(email, password) }
    fun signInAnonymously() = run { LkAuth.signInAnonymously() }

    fun signOut() {
        LkAuth.signOut()
        _state.update { it.copy(error = null, info = null) }
    }

    private fun run(call: () -> Task<LkUser>) {
        _state.update { it.copy(loading = true, error = null, info = null) }
        viewModelScope.launch {
            // Only LkAuthException is turned into a message; a successful await yields null, which
            // clears any earlier error.
            val error = try { call().await(); null } catch (e: LkAuthException) { message(e) }
            _state.update { it.copy(loading = false, error = error) }
        }
    }

    /** 망 실패는 LkAuth 가 준 문구 그대로, 서버가 거절한 것은 그 코드에 맞는 문구로 보여 준다. */
    private fun message(e: LkAuthException): String = when (e.errorCode) {
        "ERROR_NETWORK_REQUEST_FAILED" -> e.message ?: "인터넷 연결을 확인해 주세요"
        "wrong-password" -> "비밀번호가 맞지 않아요"
        "user-not-found" -> "가입하지 않은 이메일이에요"
        "email-already-in-use" -> "이미 가입한 이메일이에요"
        "weak-password" -> "비밀번호는 6자 이상으로 정해 주세요"
        "invalid-email" -> "이메일 주소를 확인해 주세요"
        else -> e.message ?: e.errorCode
    }

    override fun onCleared() { LkAuth.removeAuthStateListener(listener) }
}
