/*
 * Keeps the signed-in session as a token and user in memory, mirrored in shared preferences.
 * load() restores them; each sign-in path posts through call(), save() stores the response, and
 * changed() reconnects realtime and then notifies listeners on the main thread. signOut() and a
 * rejected non-anonymous token both go through clear(), which wipes preferences, memory and the
 * cache.
 */
package com.milaria.store

import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object LkAuth {
    private const val PREFS = "lk_auth"

    @Volatile
    var token: String? = null
        private set

    @Volatile
    var currentUser: LkUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<(LkAuth) -> Unit>()

    internal fun load() {
        val p = LkCore.app.getSharedPreferences(PREFS, 0)
        token = p.getString("token", null)
        currentUser = p.getString("uid", null)?.let {
            LkUser(it, p.getString("email", null), p.getBoolean("anon", false))
        }
        // A stored uid without a token is dropped, so after loading currentUser is set only
        // alongside a token.
        if (token == null) currentUser = null
    }

    private fun save(j: JSONObject) {
        // optString yields an empty string for a missing email and the text null for a JSON null,
        // so both count as no email.
        val user = LkUser(
            j.getString("uid"),
            j.optString("email").takeUnless { it.isBlank() || it == "null" },
            j.optBoolean("anon", false)
        )
        LkCore.app.getSharedPreferences(PREFS, 0).edit()
            .putString("token", j.getString("token")).putString("uid", user.uid)
            .putString("email", user.email).putBoolean("anon", user.isAnonymous).apply()
        token = j.getString("token")
        currentUser = user
        changed()
    }

    private fun changed() {
        // Realtime reconnects before listeners hear of the change, and each listener runs inside
        // runCatching so one throwing does not stop the rest.
        LkCore.Realtime.reconnect()
        LkCore.main.post { listeners.forEach { runCatching { it(this) } } }
    }

    fun addAuthStateListener(l: (LkAuth) -> Unit) {
        listeners.add(l)
        // A new listener is called once right away with the current state, posted to the main
        // thread like later changes.
        LkCore.main.post { runCatching { l(this) } }
    }

    fun removeAuthStateListener(l: (LkAuth) -> Unit) {
        listeners.remove(l)
    }

    private fun call(path: String, body: JSONObject, auth: Boolean = false): Task<LkUser> = LkCore.async {
        try {
            save(LkCore.post(path, body, auth))
            // save() has just set currentUser, so the non-null assertion holds on this path.
            currentUser!!
        } catch (e: LkCore.HttpError) {
            throw LkAuthException(e.code, e.message ?: e.code)
        } catch (e: IOException) {
            // Any IOException, not only a lost connection, becomes this one code with a fixed
            // message.
            throw LkAuthException(
                "ERROR_NETWORK_REQUEST_FAILED",
                "\uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694"
            )
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<LkUser> =
        call("/auth/login", JSONObject().put("email", email.trim()).put("password", password))

    fun createUserWithEmailAndPassword(email: String, password: String): Task<LkUser> =
        call("/auth/signup", JSONObject().put("email", email.trim()).put("password", password))

    fun signInAnonymously(): Task<LkUser> = call("/auth/anon", JSONObject())

    fun exchangeFirebaseToken(idToken: String): Task<LkUser> =
        call("/auth/exchange", JSONObject().put("idToken", idToken))

    /**
     * Unlike call(), success leaves the stored session untouched; failures are mapped into
     * LkAuthException the same way.
     */
    fun changePassword(current: String, next: String): Task<Unit> = LkCore.async {
        try {
            LkCore.post("/auth/password", JSONObject().put("current", current).put("next", next))
        } catch (e: LkCore.HttpError) {
            throw LkAuthException(e.code, e.message ?: e.code)
        } catch (e: IOException) {
            throw LkAuthException(
                "ERROR_NETWORK_REQUEST_FAILED",
                "\uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694"
            )
        }
        Unit
    }

    fun signOut() {
        token?.let { signedIn ->
            // Fire-and-forget: local state is cleared right away, whether or not the request
            // succeeds, so the request carries the token it revokes.
            LkCore.io.execute { runCatching { LkCore.post("/auth/logout", JSONObject(), bearer = signedIn) } }
        }
        clear()
    }

    private fun clear() {
        LkCore.app.getSharedPreferences(PREFS, 0).edit().clear().apply()
        token = null
        currentUser = null
        // The cache is emptied together with the session, before listeners are notified.
        LkCore.cacheClear()
        changed()
    }

    // Anonymous sessions are kept when the server rejects the token
    internal fun onUnauthorized() {
        if (token == null) return
        if (currentUser?.isAnonymous == true) return
        clear()
    }
}
