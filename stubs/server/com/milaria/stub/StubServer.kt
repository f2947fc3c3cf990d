/*
 * Stand-in for the app's backend, which can't be had here: the store server behind LkCore
 * (its auth, db and ws routes). A small generic document store on a loopback port, built on
 * okhttp's MockWebServer with a real dispatcher: users and tokens, documents in memory keyed by
 * path, queries, and live subscriptions over one WebSocket. It holds no app logic.
 */
package com.milaria.stub

import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

class StubServer(dataDir: File = File("stubs/server/data"), vararg fileDirs: File) {
    private class User(val uid: String, val email: String?, var password: String?, val anon: Boolean)
    private class Sub(val id: String, val msg: JSONObject) {
        var doc: JSONObject? = null                          // doc subscription: last data sent
        var docs = LinkedHashMap<String, JSONObject>()       // query subscription: path → data sent
    }
    private class Conn(val ws: WebSocket, val subs: LinkedHashMap<String, Sub> = LinkedHashMap())

    private val server = MockWebServer()
    private val lock = Any()
    private val users = HashMap<String, User>()              // uid → user
    private val tokens = HashMap<String, String>()           // token → uid
    private val docs = TreeMap<String, JSONObject>() // path → data
    private val conns = ArrayList<Conn>()

    /** Files served at `/files/{name}` (the version file, the app's APK), first read from the data
     *  folder and the given folders; tests may replace them. */
    val files = ConcurrentHashMap<String, ByteArray>().apply {
        (listOf(dataDir.resolve("files")) + fileDirs).forEach { d -> d.listFiles()?.forEach { put(it.name, it.readBytes()) } }
    }
    /** The question set the quiz host answers from. */
    private val quiz = JSONObject(dataDir.resolve("quiz.json").readText()).getJSONArray("questions")

    /** Pings received on live connections. */
    val pings = AtomicInteger()

    /** While true the server is away: every request is dropped unanswered. */
    @Volatile var away = false

    /** Starts on a free loopback port and returns the base URL (no trailing slash). */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (away) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else runCatching { route(request) }.getOrElse { error(400, "invalid-argument", it.toString()) }
            override fun peek(): MockResponse =
                MockResponse().setSocketPolicy(if (away) SocketPolicy.DISCONNECT_AT_START else SocketPolicy.KEEP_OPEN)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()

    /** Reads a document as the server holds it (null when missing), for tests and tools. */
    fun doc(path: String): JSONObject? = synchronized(lock) { docs[path]?.let { JSONObject(it.toString()) } }

    // ── HTTP ──
    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .addHeader("Content-Type", "application/json").addHeader("Date", httpDate()).setBody(body.toString())
    private fun ok(body: JSONObject = JSONObject()) = json(200, body)
    private fun error(status: Int, code: String, message: String) =
        json(status, JSONObject().put("code", code).put("error", message))

    private fun httpDate(): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())

    private fun route(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath ?: ""
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")
            ?: req.requestUrl?.queryParameter("token")
        val uid = synchronized(lock) { token?.let { tokens[it] } }
        if (path == "/ws") {
            if (uid == null) return error(401, "unauthenticated", "unknown token")
            return MockResponse().withWebSocketUpgrade(socketListener())
        }
        if (path.startsWith("/files/")) return files[path.removePrefix("/files/")]
            ?.let { MockResponse().addHeader("Date", httpDate()).setBody(okio.Buffer().write(it)) }
            ?: error(404, "not-found", "no file $path")
        if (path == "/quiz") return quiz(req.requestUrl!!)
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() }
        if (path.startsWith("/auth/") && path != "/auth/password" && path != "/auth/logout") return auth(path, body)
        if (uid == null) return error(401, "unauthenticated", "unknown token")
        return synchronized(lock) {
            when (path) {
                "/auth/password" -> {
                    val user = users.getValue(uid)
                    when {
                        user.password != body.optString("current") -> error(400, "wrong-password", "wrong password")
                        body.optString("next").length < 6 -> error(400, "weak-password", "password too short")
                        else -> { user.password = body.getString("next"); ok() }
                    }
                }
                "/auth/logout" -> { tokens.remove(token); ok() }
                "/db/get" -> ok(docJson(body.getString("path")))
                "/db/query" -> ok(JSONObject().put("docs", JSONArray(query(body.getJSONObject("q")).map { docJson(it) })))
                "/db/commit" -> commit(body.getJSONArray("ops"))
                else -> error(404, "not-found", "no route $path")
            }
        }
    }

    private fun auth(path: String, body: JSONObject): MockResponse = synchronized(lock) {
        val email = body.optString("email").trim().lowercase()
        val user: User = when (path) {
            "/auth/signup" -> when {
                !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> return error(400, "invalid-email", "invalid email")
                body.optString("password").length < 6 -> return error(400, "weak-password", "password too short")
                users.values.any { it.email == email } -> return error(409, "email-already-in-use", "email already in use")
                else -> User(newId(), email, body.getString("password"), false).also { users[it.uid] = it }
            }
            "/auth/login" -> {
                val u = users.values.firstOrNull { it.email == email }
                    ?: return error(400, "user-not-found", "no such user")
                if (u.password != body.optString("password")) return error(400, "wrong-password", "wrong password")
                u
            }
            "/auth/anon" -> User(newId(), null, null, true).also { users[it.uid] = it }
            "/auth/exchange" -> {
                // An ID token of the old sign-in: header.payload.signature, payload JSON in
                // base64url with the old account's uid (sub) and email.
                val claims = runCatching {
                    JSONObject(String(Base64.getUrlDecoder().decode(body.getString("idToken").split('.')[1])))
                }.getOrNull() ?: return error(400, "invalid-token", "unreadable id token")
                val sub = claims.optString("sub").ifEmpty { return error(400, "invalid-token", "no subject") }
                users.getOrPut(sub) { User(sub, claims.optString("email").ifEmpty { null }, null, false) }
            }
            else -> return error(404, "not-found", "no route $path")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.uid
        ok(JSONObject().put("token", token).put("uid", user.uid).put("email", user.email ?: JSONObject.NULL)
            .put("anon", user.anon))
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)

    /** The quiz host: questions of a grade and subject (any subject for "random"), of a level when
     *  asked, at most `count`. */
    private fun quiz(url: okhttp3.HttpUrl): MockResponse {
        val grade = url.queryParameter("grade")?.toIntOrNull()
        val subject = url.queryParameter("subject")
        val level = url.queryParameter("level")
        val out = (0 until quiz.length()).map { quiz.getJSONObject(it) }.filter { q ->
            (grade == null || q.optInt("grade") == grade) &&
                (subject == null || subject == "random" || q.optString("subject") == subject) &&
                (level == null || q.optString("level") == level)
        }.take(url.queryParameter("count")?.toIntOrNull() ?: 30)
        return ok(JSONObject().put("questions", JSONArray(out)))
    }

    // ── Documents ──
    private fun docJson(path: String): JSONObject {
        val d = docs[path]
        return JSONObject().put("path", path).put("exists", d != null).put("data", d ?: JSONObject.NULL)
    }

    /** Applies all ops to copies of the documents they touch, then stores them together. */
    private fun commit(ops: JSONArray): MockResponse {
        val next = HashMap<String, JSONObject?>()
        fun current(path: String) = next.getOrPut(path) { docs[path]?.let { JSONObject(it.toString()) } }
        for (i in 0 until ops.length()) {
            val op = ops.getJSONObject(i)
            val path = op.getString("path")
            when (op.getString("op")) {
                "set" -> {
                    val base = current(path)?.takeIf { op.optBoolean("merge") } ?: JSONObject()
                    next[path] = merge(base, op.getJSONObject("data"))
                }
                "update" -> {
                    val d = current(path) ?: return error(404, "not-found", "no document to update: $path")
                    val fields = op.getJSONArray("fields")
                    for (j in 0 until fields.length()) {
                        val f = fields.getJSONArray(j)
                        val segs = f.getJSONArray(0)
                        var o = d
                        for (s in 0 until segs.length() - 1) {
                            o = o.optJSONObject(segs.getString(s)) ?: JSONObject().also { n -> o.put(segs.getString(s), n) }
                        }
                        apply(o, segs.getString(segs.length() - 1), f.get(1))
                    }
                }
                "delete" -> next[path] = null
                else -> return error(400, "invalid-argument", "unknown op")
            }
        }
        next.forEach { (path, d) -> if (d == null) docs.remove(path) else docs[path] = d }
        conns.forEach { c -> c.subs.values.forEach { push(c, it) } }
        return ok()
    }

    /** Sets `data` into `base` as a merge: maps merge field by field, sentinels apply. */
    private fun merge(base: JSONObject, data: JSONObject): JSONObject {
        for (k in data.keys()) {
            val v = data.get(k)
            if (v is JSONObject && sentinel(v) == null) {
                merge(base.optJSONObject(k) ?: JSONObject().also { base.put(k, it) }, v)
            } else apply(base, k, v)
        }
        return base
    }

    /**
     * The client's FieldValue is an object with the single key "": "delete" removes the field, a
     * number increments it, an array is added to it (arrayUnion and arrayRemove leave the same
     * encoding, so an array is read as a union).
     */
    private fun sentinel(v: Any?): Any? = (v as? JSONObject)?.takeIf { it.length() == 1 && it.has("") }?.get("")

    private fun apply(o: JSONObject, key: String, v: Any) {
        when (val s = sentinel(v)) {
            null -> o.put(key, v)
            "delete" -> o.remove(key)
            is Number -> {
                val cur = o.opt(key) as? Number ?: 0L
                o.put(key, if (s is Double || cur is Double) cur.toDouble() + s.toDouble() else cur.toLong() + s.toLong())
            }
            is JSONArray -> {
                val arr = o.optJSONArray(key) ?: JSONArray()
                val have = (0 until arr.length()).map { arr.get(it).toString() }.toMutableSet()
                for (i in 0 until s.length()) if (have.add(s.get(i).toString())) arr.put(s.get(i))
                o.put(key, arr)
            }
            else -> o.put(key, v)
        }
    }

    // ── Queries ──
    private fun field(d: JSONObject, name: String): Any? {
        var cur: Any? = d
        for (seg in name.split('.')) cur = (cur as? JSONObject)?.opt(seg) ?: return null
        return cur
    }

    private fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        a == null || a == JSONObject.NULL -> if (b == null || b == JSONObject.NULL) 0 else -1
        b == null || b == JSONObject.NULL -> 1
        else -> a.toString().compareTo(b.toString())
    }

    private fun query(q: JSONObject): List<String> {
        val coll = q.getString("coll")
        val where = q.optJSONArray("where") ?: JSONArray()
        var out = docs.subMap("$coll/", "$coll/\uffff").entries.filter { (p, d) ->
            p.substringBeforeLast('/') == coll && (0 until where.length()).all { i ->
                val w = where.getJSONArray(i)
                val v = field(d, w.getString(0)); val x = w.get(2)
                when (w.getString(1)) {
                    "==" -> v != null && compare(v, x) == 0
                    "array-contains" -> (v as? JSONArray)?.let { a -> (0 until a.length()).any { compare(a.get(it), x) == 0 } } == true
                    ">=" -> v != null && compare(v, x) >= 0
                    else -> throw IllegalArgumentException("unknown operator ${w.getString(1)}")
                }
            }
        }
        val order = q.optJSONArray("orderBy") ?: JSONArray()
        for (i in order.length() - 1 downTo 0) {
            val o = order.getJSONArray(i)
            val c = Comparator<Map.Entry<String, JSONObject>> { a, b -> compare(field(a.value, o.getString(0)), field(b.value, o.getString(0))) }
            out = out.sortedWith(if (o.getString(1) == "desc") c.reversed() else c)
        }
        if (q.has("limit")) out = out.take(q.getInt("limit"))
        return out.map { it.key }
    }

    // ── Live subscriptions ──
    private fun socketListener() = object : WebSocketListener() {
        lateinit var conn: Conn
        override fun onOpen(webSocket: WebSocket, response: Response) {
            conn = Conn(webSocket); synchronized(lock) { conns.add(conn) }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            synchronized(lock) {
                when (m.optString("t")) {
                    "ping" -> pings.incrementAndGet().also { webSocket.send(JSONObject().put("t", "pong").toString()) }
                    "unsub" -> conn.subs.remove(m.optString("id"))
                    "sub" -> {
                        val s = Sub(m.getString("id"), m)
                        val ok = if (m.optString("kind") == "doc") m.optString("path").isNotEmpty()
                            else runCatching { query(m.getJSONObject("q")) }.isSuccess
                        if (!ok) {
                            webSocket.send(JSONObject().put("t", "err").put("id", s.id)
                                .put("code", "invalid-argument").put("message", "bad subscription").toString())
                        } else { conn.subs[s.id] = s; push(conn, s, full = true) }
                    }
                }
            }
        }
        // A client's close is answered at once, as the protocol asks, so its connection ends.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { synchronized(lock) { conns.removeAll { it.ws === conn.ws } } }
    }

    /** Sends a subscription what changed since it was last sent: whole on first, else a delta. */
    private fun push(c: Conn, s: Sub, full: Boolean = false) {
        val delta = s.msg.optInt("delta") == 1 && !full
        val out = JSONObject().put("id", s.id)
        if (s.msg.optString("kind") == "doc") {
            val path = s.msg.getString("path")
            val now = docs[path]
            if (!full && now?.toString() == s.doc?.toString()) return
            if (!delta) out.put("t", "snap").put("doc", docJson(path))
            else out.put("t", "patch").put("exists", now != null).apply { diff(s.doc, now, this) }
            s.doc = now?.let { JSONObject(it.toString()) }
        } else {
            val paths = query(s.msg.getJSONObject("q"))
            val now = LinkedHashMap<String, JSONObject>().apply { paths.forEach { put(it, docs.getValue(it)) } }
            if (!full && now.keys.toList() == s.docs.keys.toList() &&
                now.all { (p, d) -> d.toString() == s.docs[p].toString() }) return
            if (!delta) out.put("t", "snap").put("docs", JSONArray(paths.map { docJson(it) }))
            else {
                val changed = JSONArray()
                now.forEach { (p, d) ->
                    val old = s.docs[p]
                    if (old == null) changed.put(docJson(p))
                    else if (old.toString() != d.toString()) changed.put(JSONObject().put("path", p).apply { diff(old, d, this) })
                }
                out.put("t", "qpatch").put("docs", changed).put("paths", JSONArray(paths))
            }
            s.docs = LinkedHashMap(now.mapValues { JSONObject(it.value.toString()) })
        }
        c.ws.send(out.toString())
    }

    /** Top-level fields set or changed go in "set", removed ones in "del". */
    private fun diff(old: JSONObject?, now: JSONObject?, into: JSONObject) {
        val set = JSONObject(); val del = JSONArray()
        now?.keys()?.forEach { k -> if (old?.opt(k)?.toString() != now.get(k).toString()) set.put(k, now.get(k)) }
        old?.keys()?.forEach { k -> if (now?.has(k) != true) del.put(k) }
        into.put("set", set).put("del", del)
    }
}
