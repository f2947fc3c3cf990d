/*
 * Runs a client that sends reads and writes to a backend over HTTP and receives live document and
 * query snapshots over one shared WebSocket, with a SQLite file holding a snapshot cache and an
 * outbox of writes that failed with an I/O error. init must run first: it opens the database,
 * starts the socket, and hooks network return, activity start and a 30-second timer into
 * reconnecting and flushing the outbox. commit and flushOutbox share one writer thread, so direct
 * writes and replayed outbox rows reach the server in order, and each queued row's Task is
 * completed when its row is sent or rejected. Realtime lets listeners with an identical request
 * share one server subscription, rebuilds snapshots from snap, patch and qpatch messages, caches
 * each delivered snapshot, and resends every subscription when a new socket opens; listener
 * callbacks run on the main thread.
 */
package com.milaria.store

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Firestore 대체 — HTTP+WebSocket 클라이언트 핵심. */
object LkCore {
    /** The backend; the system property `milaria.store` points it elsewhere (tests, the stub). */
    val BASE: String = System.getProperty("milaria.store") ?: "https://store.example/api/milaria"
    private val WS_URL = BASE.replaceFirst("http", "ws") + "/ws"
    private const val TAG = "LkStore"

    /**
     * Set in init; reading it earlier throws the lateinit UninitializedPropertyAccessException.
     */
    internal lateinit var app: Context
    /**
     * Listener callbacks, reconnect delays and the outbox timer are all posted here.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Runs the work handed to async, so up to four blocking HTTP calls run at once.
     */
    internal val io = Executors.newFixedThreadPool(4)
    /**
     * commit and flushOutbox both queue here, so an outbox row is never read while another write
     * to the server is in progress.
     */
    private val writer = Executors.newSingleThreadExecutor() // 쓰기 순서 보장
    private lateinit var cacheDb: SQLiteDatabase
    /**
     * Checked by ensure, wake and flushOutbox; set only after cacheDb is open.
     */
    @Volatile private var ready = false
    /** true면 쓰기 뒤 해당 문서를 구독 중인 리스너에 서버에서 다시 읽은 스냅샷을 바로 전달한다. */
    @Volatile var refreshAfterWrite = false

    /**
     * status feeds the code mapping in toStoreException; code is the server's error code or a
     * fallback built from the status.
     */
    class HttpError(val status: Int, val code: String, message: String) : Exception(message)

    @Synchronized
    fun init(context: Context) {
        if (ready) return
        app = context.applicationContext
        /**
         * cache maps a key to snapshot JSON; outbox ids are AUTOINCREMENT, so ordering by id
         * replays writes in insertion order. onUpgrade does nothing at schema version 1.
         */
        cacheDb = object : SQLiteOpenHelper(app, "lkstore.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE cache(k TEXT PRIMARY KEY, v TEXT NOT NULL, at INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, ops TEXT NOT NULL, at INTEGER NOT NULL)")
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        ready = true
        /**
         * Runs before Realtime.start because connect returns at once when LkAuth.token is null.
         */
        LkAuth.load()
        Realtime.start()
        // 망이 돌아오면 즉시 재연결 (subscribe 시점이 오프라인이어도 잡힌다)
        runCatching {
            // runCatching keeps a failed registration from aborting init after ready is already
            // true.
            app.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // onAvailable arrives on a ConnectivityManager thread; the work is moved
                        // to the main handler.
                        main.post { Realtime.kick(); flushOutbox() }
                    }
                })
        }
        // 화면 복귀 시 짧게 건강 체크해서 죽었으면 즉시 재연결.
        runCatching {
            (app as? android.app.Application)?.registerActivityLifecycleCallbacks(
                object : android.app.Application.ActivityLifecycleCallbacks {
                    // Only the start event acts; healthCheck's own 30-second cooldown absorbs
                    // rapid activity changes.
                    override fun onActivityStarted(a: android.app.Activity) { Realtime.healthCheck() }
                    override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
                    override fun onActivityResumed(a: android.app.Activity) {}
                    override fun onActivityPaused(a: android.app.Activity) {}
                    override fun onActivityStopped(a: android.app.Activity) {}
                    override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
                    override fun onActivityDestroyed(a: android.app.Activity) {}
                })
        }
        // 보관된 쓰기 내보내기 — 5초 뒤 시작, 이후 30초 주기.
        main.postDelayed(object : Runnable {
            // Reposts itself after each run, so it keeps firing every 30 seconds for the life of
            // the process; flushOutbox returns early while there is no token.
            override fun run() {
                flushOutbox()
                main.postDelayed(this, 30_000)
            }
        }, 5_000)
    }

    internal fun ensure() {
        // Guards entry points that need cacheDb or app before init has run.
        if (!ready) throw IllegalStateException("LkCore.init(context) 를 먼저 호출하세요")
    }

    /** 준비된 뒤라면 메인 스레드에서 실시간 연결을 깨운다. */
    fun wake() { if (ready) main.post { Realtime.wake() } }

    // ── HTTP ──
    internal fun post(path: String, body: JSONObject, auth: Boolean = true, bearer: String? = LkAuth.token): JSONObject {
        // Blocking call; it runs on the caller's thread, which is an io or writer thread in this
        // code.
        val req = Request.Builder().url("$BASE$path")
            .post(body.toString().toRequestBody(JSON_TYPE))
        // bearer defaults to LkAuth.token read at call time; the header is omitted when auth is
        // false or the token is null.
        if (auth) bearer?.let { req.header("Authorization", "Bearer $it") }
        // A network failure makes execute throw IOException, which commit and flushOutbox treat as
        // offline rather than as a rejection.
        http.newCall(req.build()).execute().use { res ->
            val text = res.body?.string()
            // An empty or non-JSON body becomes an empty object, so a successful reply without a
            // body returns {}.
            val j = runCatching { JSONObject(text ?: "") }.getOrElse { JSONObject() }
            if (!res.isSuccessful) {
                // A 401 on an authenticated call notifies LkAuth before the error is thrown.
                if (res.code == 401 && auth) LkAuth.onUnauthorized()
                // Missing fields fall back to the status; for example a 503 with a plain-text body
                // gives code "http_503" and message "HTTP 503".
                throw HttpError(res.code, j.optString("code", "http_${res.code}"),
                        j.optString("error", "HTTP ${res.code}"))
            }
            return j
        }
    }

    internal fun <T> async(work: () -> T): Task<T> {
        // The Task is returned unfinished and completed from an io thread when work returns or
        // throws.
        val tcs = TaskCompletionSource<T>()
        io.execute {
            try { tcs.setResult(work()) } catch (e: Exception) { tcs.setException(toStoreException(e)) }
        }
        return tcs.task
    }

    /**
     * Already-translated exceptions pass through unchanged, so errors are not wrapped twice.
     * Example: HttpError 429 becomes RESOURCE_EXHAUSTED, 500 becomes INTERNAL, and any IOException
     * becomes UNAVAILABLE.
     */
    internal fun toStoreException(e: Exception): Exception = when (e) {
        is FirebaseFirestoreException, is LkAuthException -> e
        is HttpError -> FirebaseFirestoreException(e.message ?: "", when (e.status) {
            401 -> FirebaseFirestoreException.Code.UNAUTHENTICATED
            403 -> FirebaseFirestoreException.Code.PERMISSION_DENIED
            404 -> FirebaseFirestoreException.Code.NOT_FOUND
            400 -> FirebaseFirestoreException.Code.INVALID_ARGUMENT
            429 -> FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED
            else -> FirebaseFirestoreException.Code.INTERNAL
        })
        is java.io.IOException -> FirebaseFirestoreException("서버에 연결할 수 없어요",
            FirebaseFirestoreException.Code.UNAVAILABLE)
        else -> FirebaseFirestoreException(e.message ?: e.toString(),
            FirebaseFirestoreException.Code.UNKNOWN)
    }

    // ── 쓰기 (네트워크 단절 시 보관함에 저장) ──
    internal fun commit(ops: JSONArray): Task<Void?> {
        // The Task stays pending while the write sits in the outbox, and completes only when
        // flushOutbox sends or drops that row.
        val tcs = TaskCompletionSource<Void?>()
        writer.execute {
            // While older writes wait in the outbox, this one queues behind them, so none overtakes.
            val behind = DatabaseUtils.queryNumEntries(cacheDb, "outbox") > 0
            try {
                // Throwing an IOException on purpose sends this write down the same outbox path as
                // a real network failure.
                if (behind) throw java.io.IOException("outbox")
                post("/db/commit", JSONObject().put("ops", ops))
                // The result is set before afterWrite, so the caller does not wait for the refresh
                // read.
                tcs.setResult(null)
                // refreshAfterWrite 일 때만 구독 문서를 다시 읽는다
                runCatching { Realtime.afterWrite(ops) }
            } catch (e: java.io.IOException) {
                // 네트워크 단절 → 보관. 네트워크 콜백, 소켓 연결, 30초 주기 flush 중
                // 먼저 오는 쪽이 내보낸다.
                val id = cacheDb.insert("outbox", null, ContentValues().apply {
                    put("ops", ops.toString()); put("at", System.currentTimeMillis())
                })
                // waiting lives only in memory: rows left from an earlier process have no entry,
                // and flushOutbox's ?. makes their completion a no-op.
                waiting[id] = tcs
                // A write queued only because of older rows starts a flush at once; it runs after
                // this block on the same writer thread. A write that failed offline waits for the
                // next trigger.
                if (behind) flushOutbox()
            } catch (e: Exception) {
                // 서버가 거절 — 재시도해도 결과 동일, 보관 없이 즉시 실패.
                tcs.setException(toStoreException(e))
            }
        }
        return tcs.task
    }

    /**
     * Outbox row id → Task of the commit call that queued that row.
     */
    private val waiting = ConcurrentHashMap<Long, TaskCompletionSource<Void?>>()

    internal fun flushOutbox() {
        // Rows remain in the table when this returns early, to be sent on a later trigger.
        if (!ready || LkAuth.token == null) return
        writer.execute {
            val rows = ArrayList<Pair<Long, String>>()
            // All rows are read and the cursor closed before any network call.
            cacheDb.rawQuery("SELECT id, ops FROM outbox ORDER BY id", null).use { c ->
                while (c.moveToNext()) rows.add(c.getLong(0) to c.getString(1))
            }
            // Stops at the first IOException, so a later row is never sent ahead of an earlier one
            // still pending.
            for ((id, opsStr) in rows) {
                try {
                    post("/db/commit", JSONObject().put("ops", JSONArray(opsStr)))
                    // The row is deleted before the Task completes, so a callback that writes
                    // again does not find it still queued.
                    cacheDb.delete("outbox", "id=?", arrayOf(id.toString()))
                    waiting.remove(id)?.setResult(null)
                } catch (e: java.io.IOException) {
                    break // 아직 오프라인 — 다음 기회에
                } catch (e: Exception) {
                    // 서버 거절 — 보관하면 무한 재시도, 폐기하고 원래 호출자에게 실패 전달
                    Log.w(TAG, "보관된 쓰기 거부: ${e.message}")
                    // A rejected row is dropped and its caller failed, then the loop goes on to
                    // the next row.
                    cacheDb.delete("outbox", "id=?", arrayOf(id.toString()))
                    waiting.remove(id)?.setException(toStoreException(e))
                }
            }
        }
    }

    // ── 오프라인 캐시 ──
    internal fun cachePut(key: String, value: JSONObject) {
        runCatching {
            // CONFLICT_REPLACE keeps one row per key, holding the newest snapshot and its time;
            // failures are swallowed.
            cacheDb.insertWithOnConflict("cache", null, ContentValues().apply {
                put("k", key); put("v", value.toString()); put("at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
    /**
     * Returns null when the key is absent, the query fails or the stored text does not parse.
     */
    internal fun cacheGet(key: String): JSONObject? = runCatching {
        cacheDb.rawQuery("SELECT v FROM cache WHERE k=?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) JSONObject(c.getString(0)) else null
        }
    }.getOrNull()
    internal fun cacheClear() { runCatching { cacheDb.delete("cache", null, null) } }

    // ── 실시간 (WebSocket 멀티플렉스) ──
    object Realtime {
        /**
         * The current socket; open and connecting keep connect from starting a second one while
         * one is live or pending.
         */
        @Volatile private var ws: WebSocket? = null
        @Volatile private var open = false
        @Volatile private var connecting = false

        /**
         * key is the kind|body string used for sharing; msg is the sub request carrying the server
         * id; doc is the base for patch; last is the snapshot most recently delivered.
         */
        class Sub(val key: String, val msg: JSONObject, val cacheKey: String) {
            val listeners = ConcurrentHashMap<String, Pair<(JSONObject, Boolean) -> Unit, (FirebaseFirestoreException) -> Unit>>()
            var doc: JSONObject? = null
            @Volatile var last: JSONObject? = null // 마지막으로 전달한 스냅샷
            /**
             * Base documents for qpatch merges; a snap with docs replaces it, and paths the server
             * leaves out are removed from it.
             */
            val qmap = HashMap<String, JSONObject>() // 쿼리 구독: path → 문서
        }
        private val subs = ConcurrentHashMap<String, Sub>()   // serverId → Sub
        private val byKey = ConcurrentHashMap<String, String>() // key → serverId
        private val owner = ConcurrentHashMap<String, String>() // localId → serverId
        /**
         * One counter feeds both local "l" ids and server "s" ids, so the first subscribe yields
         * l1 and s2.
         */
        private val seq = AtomicLong(0)
        /**
         * Reset to 1 s by onOpen, wake and kick; lost doubles it up to 30 s.
         */
        private var backoff = 1000L
        @Volatile private var lastMsgAt = 0L      // 마지막 수신 시각(조용히 죽은 소켓 감지)
        @Volatile private var lastCheckAt = 0L

        fun start() { connect() }

        /** 조건부 건강 체크 — 30초 쿨다운. 닫혀 있으면 즉시 재연결, 열려 있으면
          * ping 을 보내고 5초 안에 수신이 없으면 재연결. */
        fun healthCheck() {
            val now = System.currentTimeMillis()
            // Calls within 30 seconds of the last check are ignored.
            if (now - lastCheckAt < 30_000) return
            lastCheckAt = now
            if (!open) { kick(); return }
            runCatching { ws?.send(JSONObject().put("t", "ping").toString()) }
            // Any message received after the ping, not only a pong, proves the socket alive.
            main.postDelayed({ if (open && lastMsgAt < now) {
                Log.w(TAG, "앱 복귀 확인: 서버 응답 없음 — 다시 연결"); reconnect() } }, 5_000)
        }

        /** 쓰기 뒤 해당 문서를 구독 중이면 서버에서 다시 읽어 리스너에 바로 전달한다. */
        fun afterWrite(ops: JSONArray) {
            // Runs on the thread that called it; from commit that is the writer thread, so these
            // reads delay later writes.
            if (!refreshAfterWrite) return
            val paths = HashSet<String>()
            for (i in 0 until ops.length()) {
                val op = ops.optJSONObject(i) ?: continue
                // Ops without a path are skipped.
                val p = op.optString("path"); if (p.isNotEmpty()) paths.add(p)
            }
            // Only document subscriptions are refreshed; query subscriptions wait for the socket.
            val targets = subs.values.filter {
                it.msg.optString("kind") == "doc" && it.msg.optString("path") in paths
            }
            if (targets.isEmpty()) return
            val writeAt = System.currentTimeMillis()
            for (sub in targets) {
                val before = sub.last
                // A failed read skips this subscription without raising an error.
                val doc = runCatching {
                    post("/db/get", JSONObject().put("path", sub.msg.optString("path")))
                }.getOrNull() ?: continue
                val snap = JSONObject().put("t", "snap").put("id", sub.msg.optString("id")).put("doc", doc)
                // A snapshot the socket delivered during the read is newer, so this copy is dropped.
                // deliver sets last under the same lock, so none slips in between the check and the
                // delivery.
                synchronized(sub) {
                    // Identity comparison: any snapshot delivered since before was captured wins.
                    if (sub.last !== before) return@synchronized
                    cachePut(sub.cacheKey, snap)
                    sub.last = snap
                    // The refreshed copy is passed with fromCache false; listener exceptions are
                    // swallowed.
                    main.post { sub.listeners.values.toList().forEach { runCatching { it.first(snap, false) } } }
                }
            }
            // 6초 안에 소켓으로 아무것도 오지 않으면 실시간 채널 고장으로 보고 재연결
            main.postDelayed({ if (open && lastMsgAt < writeAt) {
                Log.w(TAG, "쓰기 뒤 실시간 반영이 없어 다시 연결")
                reconnect()
            } }, 6_000)
        }

        /** 스냅샷 구독 등록 → localId. 같은 key면 구독 자체를 공유(리스너만 추가). */
        fun subscribe(kind: String, body: JSONObject, cacheKey: String,
                      onSnap: (JSONObject, Boolean) -> Unit,
                      onError: (FirebaseFirestoreException) -> Unit): String {
            val localId = "l${seq.incrementAndGet()}"
            // The body's JSON text is part of the key, so only subscribe calls whose body
            // serializes to the same string share a subscription.
            val key = "$kind|$body"
            synchronized(this) {
                val serverId = byKey[key]
                val sub = serverId?.let { subs[it] }
                if (sub == null) {
                    val sid = "s${seq.incrementAndGet()}"
                    // Copies body so the caller's object is not modified, then adds the sub fields
                    // and the new server id.
                    val msg = JSONObject(body.toString()).put("t", "sub").put("id", sid)
                        .put("kind", kind).put("delta", 1)
                    val s = Sub(key, msg, cacheKey)
                    s.listeners[localId] = onSnap to onError
                    subs[sid] = s; byKey[key] = sid; owner[localId] = sid
                    Log.d(TAG, "sub $sid $kind ${body.optString("path").ifEmpty { body.optJSONObject("q")?.optString("coll") ?: "" }} open=$open")
                    // The cached snapshot is delivered with fromCache true, and skipped if the
                    // listener was removed before the post ran.
                    cacheGet(cacheKey)?.let { cached ->
                        main.post { if (s.listeners.containsKey(localId)) onSnap(cached, true) }
                    }
                    // When closed, connect either starts a socket or returns because one is
                    // pending; onOpen then sends this msg with the rest.
                    if (open) ws?.send(msg.toString()) else connect()
                } else {
                    sub.listeners[localId] = onSnap to onError
                    owner[localId] = sub.msg.getString("id")
                    // A joining listener gets the last delivered snapshot if there is one,
                    // otherwise the cached copy.
                    val last = sub.last ?: cacheGet(cacheKey)
                    if (last != null) {
                        main.post { if (sub.listeners.containsKey(localId)) onSnap(last, sub.last == null) }
                    }
                }
            }
            return localId
        }

        fun unsubscribe(localId: String) {
            synchronized(this) {
                // Unknown or already removed ids are ignored.
                val serverId = owner.remove(localId) ?: return
                val sub = subs[serverId] ?: return
                sub.listeners.remove(localId)
                // The server subscription ends only when its last listener leaves.
                if (sub.listeners.isNotEmpty()) return
                subs.remove(serverId); byKey.remove(sub.key)
                Log.d(TAG, "unsub $serverId")
                // When the socket is closed nothing is sent; the Sub is already out of subs, so
                // onOpen will not resend it.
                if (open) ws?.send(JSONObject().put("t", "unsub").put("id", serverId).toString())
            }
        }

        /**
         * Holding the Realtime lock until ws is assigned lets onOpen's stale check rely on ws.
         */
        @Synchronized
        fun connect() {
            val token = LkAuth.token ?: return
            if (open || connecting) return
            connecting = true
            // The token goes in the query string.
            val req = Request.Builder().url("$WS_URL?token=$token").build()
            ws = http.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A socket replaced by reconnect can still open later. It is closed and
                    // ignored so that it never takes the place of the current ws.
                    // Checked under the lock that connect() holds until it has stored ws, so a fast
                    // handshake is not taken for a stale one.
                    if (synchronized(Realtime) { webSocket !== ws }) { runCatching { webSocket.close(1000, "stale") }; return }
                    // Resets the backoff so the next loss retries after 1 second.
                    open = true; connecting = false; backoff = 1000L
                    Log.d(TAG, "ws open — 구독 ${subs.size}개 전송")
                    // Every live subscription is sent again, since the server side of the old
                    // socket is gone.
                    subs.values.forEach { webSocket.send(it.msg.toString()) }
                    flushOutbox()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages from a replaced socket are ignored.
                    if (webSocket !== ws) return
                    // Updated before parsing, so any frame, even an unparseable one, counts as a
                    // sign of life for the health checks.
                    lastMsgAt = System.currentTimeMillis()
                    val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                    Log.d(TAG, "ws ${m.optString("t")} id=${m.optString("id")} ${text.length}B")
                    // Messages for an unknown id, such as one already unsubscribed, are dropped.
                    val sub = subs[m.optString("id")] ?: return
                    // Locks the Sub so afterWrite's check of last and this update cannot
                    // interleave.
                    fun deliver(s: Sub, snap: JSONObject): Unit = synchronized(s) {
                        cachePut(s.cacheKey, snap)
                        s.last = snap
                        main.post {
                            s.listeners.values.toList().forEach {
                                // 리스너 예외는 삼키되 로그로 남긴다
                                runCatching { it.first(snap, false) }
                                    .onFailure { e ->
                                        Log.e(TAG, "구독 처리 오류 ${s.msg.optString("path").ifEmpty { s.msg.optJSONObject("q")?.optString("coll") ?: "" }}", e)
                                    }
                            }
                        }
                    }
                    // Unknown message types are ignored.
                    when (m.optString("t")) {
                        "qpatch" -> {
                            // 기준 문서 없이 온 패치가 하나라도 있으면 병합하지 않고 구독 전체를 다시 받는다.
                            m.optJSONArray("docs")?.let { pre ->
                                for (i in 0 until pre.length()) {
                                    // A first pass checks every patch before any is applied, so
                                    // qmap is never left half-merged when a resync is needed.
                                    val x = pre.getJSONObject(i)
                                    if (!x.has("data") && sub.qmap[x.getString("path")] == null) {
                                        resync(webSocket, sub, "qpatch"); return
                                    }
                                }
                            }
                            // An entry with data replaces the stored document; one without merges
                            // into it. Example: stored data {a:1,b:2} with set {b:3,c:4} and del
                            // [a] becomes {b:3,c:4}.
                            m.optJSONArray("docs")?.let { docs ->
                                for (i in 0 until docs.length()) {
                                    val x = docs.getJSONObject(i)
                                    val p = x.getString("path")
                                    if (x.has("data")) {
                                        sub.qmap[p] = JSONObject(x.toString())
                                    } else {
                                        val s = sub.qmap[p] ?: continue // 기준 없는 패치는 건너뛴다
                                        val data = s.optJSONObject("data") ?: JSONObject()
                                        x.optJSONObject("set")?.let { set ->
                                            val it = set.keys()
                                            while (it.hasNext()) { val k = it.next(); data.put(k, set.get(k)) }
                                        }
                                        x.optJSONArray("del")?.let { d ->
                                            for (i in 0 until d.length()) data.remove(d.getString(i))
                                        }
                                        s.put("data", data)
                                    }
                                }
                            }
                            // paths 가 결과에 들어갈 문서와 그 순서를 정한다
                            val order = m.optJSONArray("paths") ?: JSONArray()
                            // A qpatch without a paths array yields an empty result and empties
                            // qmap.
                            val keep = HashSet<String>()
                            val docs = JSONArray()
                            for (i in 0 until order.length()) {
                                val p = order.getString(i)
                                keep.add(p)
                                // Listed paths with no stored document are skipped.
                                sub.qmap[p]?.let { docs.put(it) }
                            }
                            sub.qmap.keys.retainAll(keep) // 서버가 빠뜨린 문서는 결과에서도 뺀다
                            // Copies docs so later qmap changes cannot alter the snapshot already
                            // handed to listeners.
                            deliver(sub, JSONObject().put("t", "snap").put("id", sub.msg.optString("id"))
                                .put("docs", JSONArray(docs.toString())))
                        }
                        "snap" -> {
                            // A copy becomes the base for later patch messages.
                            m.optJSONObject("doc")?.let { sub.doc = JSONObject(it.toString()) }
                            // Clears qmap before filling it, so a full query snapshot replaces all
                            // earlier bases.
                            m.optJSONArray("docs")?.let { docs ->
                                sub.qmap.clear()
                                for (i in 0 until docs.length()) {
                                    val dd = docs.getJSONObject(i)
                                    sub.qmap[dd.getString("path")] = JSONObject(dd.toString())
                                }
                            }
                            deliver(sub, m)
                        }
                        "patch" -> {
                            // With no base, a resync is requested instead of building a document
                            // from the patch alone.
                            val cur = sub.doc
                            if (cur == null) {
                                // 스냅샷보다 패치가 먼저 왔다 — 기준이 없으니 구독 전체를 다시 받는다.
                                resync(webSocket, sub, "patch"); return
                            }
                            // exists defaults to true; when false, the patch starts from an empty
                            // object instead of the stored data.
                            val exists = m.optBoolean("exists", true)
                            val data = if (exists) (cur.optJSONObject("data") ?: JSONObject()) else JSONObject()
                            m.optJSONObject("set")?.let { set ->
                                val it = set.keys()
                                while (it.hasNext()) { val k = it.next(); data.put(k, set.get(k)) }
                            }
                            m.optJSONArray("del")?.let { d ->
                                for (i in 0 until d.length()) data.remove(d.getString(i))
                            }
                            // A missing document is stored with exists false and data JSON null.
                            cur.put("exists", exists).put("data", if (exists) data else JSONObject.NULL)
                            deliver(sub, JSONObject().put("t", "snap").put("id", sub.msg.optString("id"))
                                .put("doc", JSONObject(cur.toString())))
                        }
                        "err" -> {
                            // Any code other than permission-denied retries the subscription
                            // instead of ending it.
                            val code = m.optString("code")
                            // permission-denied 는 영구 거부 — 다시 구독하지 않고 리스너에 오류를 전달한다
                            if (code != "permission-denied") {
                                Log.w(TAG, "구독 오류 ${m.optString("message")} — 5초 뒤 다시 구독")
                                // Clearing the bases makes a patch arriving before the new snap
                                // trigger a resync.
                                sub.doc = null; sub.qmap.clear()
                                main.postDelayed({
                                    // Resent only if this Sub is still registered under its id and
                                    // the socket is open.
                                    if (subs[sub.msg.optString("id")] === sub && open) {
                                        runCatching { ws?.send(sub.msg.toString()) }
                                    }
                                }, 5_000)
                                return
                            }
                            // The Realtime lock keeps subscribe and unsubscribe from seeing the
                            // maps half-updated.
                            synchronized(Realtime) {
                                val sid = sub.msg.optString("id")
                                subs.remove(sid); byKey.remove(sub.key)
                                sub.listeners.keys.forEach { owner.remove(it) }
                            }
                            val e = FirebaseFirestoreException(m.optString("message"),
                                if (m.optString("code") == "permission-denied")
                                    FirebaseFirestoreException.Code.PERMISSION_DENIED
                                else FirebaseFirestoreException.Code.INVALID_ARGUMENT)
                            // The listener list is copied before posting, so the error reaches the
                            // listeners present now.
                            val ls = sub.listeners.values.toList()
                            main.post { ls.forEach { runCatching { it.second(e) } } }
                        }
                    }
                }

                // The server's close is answered, so the socket finishes closing and onClosed follows.
                override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
                // Closing and failure share lost, which decides on reconnecting.
                override fun onClosed(ws: WebSocket, code: Int, reason: String) = lost(ws, code)
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "ws failure: ${t.javaClass.simpleName}: ${t.message}")
                    // code is the HTTP status of a failed handshake, or 0 when there is no
                    // response.
                    lost(ws, response?.code ?: 0)
                }
            })
        }

        /** 패치를 적용할 수 없을 때 — 해당 구독만 즉시 재구독. 서버 스냅샷이
          * 오는 순간 qmap이 전부 대체된다. */
        private fun resync(socket: WebSocket, sub: Sub, why: String) {
            Log.w(TAG, "구독 다시 받기($why) ${sub.msg.optString("id")}")
            // Resends the original sub message on the same socket, asking the server for a full
            // snapshot.
            runCatching { socket.send(sub.msg.toString()) }
        }

        @Synchronized
        private fun lost(socket: WebSocket, code: Int) {
            Log.d(TAG, "ws lost code=$code current=${socket === ws}")
            if (socket !== ws) return // 폐기된 옛 소켓의 뒤늦은 onClosed — 최신 연결을 건드리지 않는다
            open = false; connecting = false; ws = null
            // After a 401 no reconnect is scheduled; reconnecting then depends on a later connect,
            // kick, wake or reconnect call with a token.
            if (code == 401) { LkAuth.onUnauthorized(); return }
            val wait = backoff
            // Successive losses wait 1, 2, 4, 8, 16, then 30 seconds each time.
            backoff = (backoff * 2).coerceAtMost(30_000L)
            main.postDelayed({ connect() }, wait)
        }

        /** 연결돼 있으면 ping 으로 존재 확인, 아니면 즉시 재연결. */
        fun wake() {
            backoff = 1000L // 즉시 시도가 먼저 — 주기 타이머가 이미 재시도 중일 수 있다
            // Clearing connecting lets connect proceed even if an earlier attempt left the flag
            // set.
            if (!open) { connecting = false; connect(); return }
            // 신호를 보냈는데 응답이 없으면 "조용히 죽은 소켓" — 끊고 바로 붙인다
            val since = System.currentTimeMillis()
            runCatching { ws?.send(JSONObject().put("t", "ping").toString()) }
            main.postDelayed({
                // A shorter 2-second window than healthCheck's 5 seconds.
                if (open && lastMsgAt < since) { Log.w(TAG, "푸시 뒤 서버 응답 없음 — 다시 연결"); reconnect() }
            }, 2_000)
        }

        /** 닫혀 있으면 백오프를 기다리지 않고 즉시 연결 + 백오프 리셋. */
        fun kick() {
            if (open) return
            // Unlike lost, this connects at once and ignores any pending backoff delay.
            backoff = 1000L; connecting = false; connect()
        }

        /** 소켓을 닫고 토큰이 있으면 다시 연결한다 — 구독과 리스너는 유지되어
          * 새 연결의 onOpen 에서 다시 전송된다. */
        fun reconnect() {
            // ws is cleared before the old socket closes, so its later onClosed fails the check in
            // lost and schedules no backoff reconnect.
            val old = ws; open = false; connecting = false; ws = null
            runCatching { old?.close(1000, "auth") }
            if (LkAuth.token != null) connect()
        }
    }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves both the HTTP calls and the WebSocket.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS) // 주기적 PING/PONG = 조용한 소켓 감지
        // 응답의 Date 헤더로 신뢰 시계를 맞춘다
        .addNetworkInterceptor(Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // Runs for every network response, including the WebSocket handshake.
            TrustedClock.onServerDate(response.header("Date"))
            response
        })
        .build()
}
