/*
 * Receives push messages and keeps the signed-in user's push token on their store document. An
 * incoming message logs its data and calls LkCore.wake(). A token from onNewToken or register goes
 * through upload. upload merges the token and a timestamp into users/<uid>. It records token, uid
 * and time in shared preferences only after that write succeeds, and uses the record to skip
 * repeat writes.
 */
package com.milaria.parent.service

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.milaria.store.FirebaseFirestore
import com.milaria.store.LkAuth
import com.milaria.store.LkCore
import com.milaria.store.SetOptions

class PushWakeService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("MilaRia", "push wake: ${message.data}")
        LkCore.wake()
    }

    override fun onNewToken(token: String) {
        upload(applicationContext, token)
    }

    companion object {
        private const val PREFS = "milaria_parent_push"
        /**
         * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        private const val TTL = 24L * 60 * 60 * 1000

        /** Gets the device's current token and writes it to the store. */
        fun register(context: Context) {
            runCatching {
                // Null or blank tokens are ignored rather than uploaded.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) upload(context, token)
                }
            }.onFailure { Log.w("MilaRia", "push token: ${it.message}") }
        }

        /** Skipped when the same token and account were already written in the last 24 hours
         * (a needless write). */
        fun upload(context: Context, token: String) {
            // With no signed-in user, nothing is written or recorded.
            val uid = LkAuth.currentUser?.uid ?: return
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing "at" reads as 0, so the elapsed time exceeds TTL and the write goes ahead.
            // Example: the same token and uid recorded 25 hours ago gives 90,000,000 ms, which is
            // not below TTL, so it is written again.
            val unchanged = prefs.getString("token", null) == token
                && prefs.getString("uid", null) == uid &&
                System.currentTimeMillis() - prefs.getLong("at", 0) < TTL
            if (unchanged) return
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .set(
                    mapOf(
                        "fcmToken" to token,
                        "fcmTokenAt" to System.currentTimeMillis()
                    ),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    // Recording only on success means a failed write leaves the old record, so the
                    // next call tries again.
                    prefs.edit()
                        .putString("token", token).putString("uid", uid)
                        .putLong("at", System.currentTimeMillis()).apply()
                }
        }
    }
}
