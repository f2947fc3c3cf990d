package com.milaria.parent

import com.google.firebase.auth.FirebaseAuth
import com.milaria.store.LkAuth

/**
 * 로그인 마이그레이션: 예전(Firebase Auth)으로 로그인돼 있던 사용자를
 * 사용자가 아무것도 안 해도 자동으로 새 로그인(우리 토큰)으로 바꿔준다.
 *
 * 원리: 예전 세션에서 Firebase ID 토큰을 꺼내 우리 토큰으로 교환하고,
 * 교환에 성공하면 예전 로그인을 지운다.
 *
 * - 새 로그인 세션이 이미 있거나 예전 세션이 없으면 아무것도 하지 않는다.
 * - 실패해도 예외를 밖으로 던지지 않는다.
 */
object LegacyLogin {
    @Volatile private var running = false

    fun migrateIfNeeded() {
        if (LkAuth.currentUser != null) return          // 이미 새 로그인
        if (running) return
        val fa: FirebaseAuth? = try { FirebaseAuth.getInstance() } catch (_: Throwable) { null }
        val user = fa?.currentUser ?: return   // 예전 세션이 없다 → 그대로 둔다
        // Every success and failure callback below clears this, so a call made while an exchange
        // is still pending returns early.
        running = true
        user.getIdToken(false)
            .addOnSuccessListener { result ->
                val idToken = result.token ?: run { running = false; return@addOnSuccessListener }
                LkAuth.exchangeFirebaseToken(idToken)
                    .addOnSuccessListener {
                        // 이후엔 새 토큰만 쓴다 → 예전 로그인 제거.
                        try { fa.signOut() } catch (_: Throwable) {}
                        running = false
                    }
                    .addOnFailureListener { running = false }
            }
            .addOnFailureListener { running = false }
    }
}
