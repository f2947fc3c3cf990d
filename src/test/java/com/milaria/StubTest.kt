/*
 * Gives Robolectric tests one shared stub server and helpers to drive the store against it. The
 * companion starts StubServer once per JVM when it is first touched and points every milaria.*
 * system property at its base URL. startStub touches base in @BeforeClass, so this happens before
 * the application object is built. Before each test, startStore clears the stub's away flag and
 * reinitialises LkCore. until, await and awaitFirst poll while idling the main looper, so work
 * posted there keeps running. call and childSet talk to the stub over plain HTTP, as a second
 * client would.
 */
package com.milaria

import android.os.Looper
import com.google.android.gms.tasks.Task
import com.milaria.store.LkAuth
import com.milaria.store.LkCore
import com.milaria.stub.StubServer
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test base: one stub server for the JVM, the store started as ParentApp starts it. */
abstract class StubTest {
    companion object {
        val stub = StubServer(fileDirs = arrayOf(java.io.File("target/stub-files")))
        /**
         * start() returns the base URL, and the also block sets the properties before anything
         * reads them. Store, quiz, version and download endpoints all point at this one stub, with
         * version.json and the APK served under /files/.
         */
        val base: String = stub.start().also {
            System.setProperty("milaria.store", it)
            System.setProperty("milaria.quiz", it)
            System.setProperty("milaria.versions", "$it/files/version.json")
            System.setProperty("milaria.version", "$it/files/version.json")
            System.setProperty("milaria.download", "$it/files/")
            System.setProperty("milaria.apk", "$it/files/app-parent.apk")
        }
        private val http = OkHttpClient()

        /** Posts to the stub as another client (the child's phone) would. */
        fun call(path: String, body: JSONObject, token: String? = null): JSONObject {
            val req = Request.Builder().url("$base$path")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
            // With a null token no Authorization header is sent, so the call is anonymous.
            token?.let { req.header("Authorization", "Bearer $it") }
            // The body is parsed as JSON whatever the HTTP status, so error answers also come back
            // as objects whose code field tests can read.
            http.newCall(req.build()).execute().use { return JSONObject(it.body!!.string()) }
        }

        /** Starts the stub before the app (ParentApp) is made, so the store points at it. */
        @BeforeClass @JvmStatic fun startStub() { base }

        /** The child's side: a signed-in writer of its own. */
        val childToken: String by lazy { call("/auth/anon", JSONObject()).getString("token") }

        /**
         * Writes one set op through /db/commit with childToken, so the write comes from a user
         * other than the app's; merge is passed to the server as given.
         */
        fun childSet(path: String, data: JSONObject, merge: Boolean = false) {
            call("/db/commit", JSONObject().put("ops", JSONArray().put(JSONObject().put("op", "set")
                .put("path", path).put("data", data).put("merge", merge))), childToken)
        }
    }

    @Before fun startStore() {
        // Resets a server left unreachable by an earlier test.
        stub.away = false
        LkCore.init(RuntimeEnvironment.getApplication())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks cond every 10 ms, idling the main looper each round, and throws
     * IllegalStateException("timed out") once timeoutMs has passed.
     */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(10)
        }
        // A last idle runs callbacks queued just as cond turned true, before the caller asserts.
        idle()
    }

    fun <T> await(task: Task<T>): T {
        until { task.isComplete }
        // A failed task rethrows its exception instead of returning a result.
        task.exception?.let { throw it }
        return task.result
    }

    /** The first value of a live flow that meets cond, while the main looper runs. */
    fun <T> Flow<T>.awaitFirst(cond: (T) -> Boolean = { true }): T {
        // first(cond) runs on IO so it never blocks the main looper that until keeps idling. The
        // finally cancels collection if until times out, and await then only reads a completed
        // value.
        val value = CoroutineScope(Dispatchers.IO).async { first(cond) }
        try { until { value.isCompleted } } finally { value.cancel() }
        return runBlocking { value.await() }
    }

    fun signUp(): String {
        // A random address makes every call a fresh account on the shared stub; the uid returned
        // is the user now signed in.
        await(LkAuth.createUserWithEmailAndPassword("p${UUID.randomUUID()}@test.example", "secret1"))
        return LkAuth.currentUser!!.uid
    }
}
