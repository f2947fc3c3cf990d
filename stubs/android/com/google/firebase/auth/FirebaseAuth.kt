/*
 * Stand-in for Firebase Auth, which no registry serves here: the old sign-in that LegacyLogin
 * migrates from. Only the members LegacyLogin calls. It holds no session unless a test's own call
 * (restoreSession) gives it one; its ID token carries that session's uid and email for the
 * backend's /auth/exchange.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signOut() { currentUser = null }

    /** Gives the stand-in an old session, as an earlier install would have left one. */
    fun restoreSession(uid: String, email: String?) { currentUser = FirebaseUser(uid, email) }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** header.payload.signature, the payload base64url JSON with the account's uid (sub) and email. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        fun part(o: JSONObject) = Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val claims = JSONObject().put("sub", uid).put("email", email ?: JSONObject.NULL)
        return Tasks.forResult(GetTokenResult(part(JSONObject().put("alg", "none")) + "." + part(claims) + "."))
    }
}

class GetTokenResult(val token: String?)
