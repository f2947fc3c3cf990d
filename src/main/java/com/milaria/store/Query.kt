package com.milaria.store

import com.google.android.gms.tasks.Task
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A query over the documents directly under one collection: filters, ordering and a limit,
 * sent to the server as `{coll, where: [[field, op, value]], orderBy: [[field, dir]], limit}`.
 */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collPath: String,
    private val spec: JSONObject = JSONObject().put("coll", collPath),
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(key: String, item: Any): Query {
        val next = JSONObject(spec.toString())
        if (key == "limit") next.put(key, item) else next.put(key, (next.optJSONArray(key) ?: JSONArray()).put(item))
        return Query(db, collPath, next)
    }
    private fun where(field: String, op: String, value: Any?) =
        with("where", JSONArray().put(field).put(op).put(Json.to(value)))

    fun whereEqualTo(field: String, value: Any?): Query = where(field, "==", value)
    fun whereArrayContains(field: String, value: Any): Query = where(field, "array-contains", value)
    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(field, ">=", value)
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        with("orderBy", JSONArray().put(field).put(if (direction == Direction.DESCENDING) "desc" else "asc"))
    fun limit(n: Long): Query = with("limit", n)

    private val cacheKey: String get() = "q:$spec"

    private fun snapshot(payload: JSONObject, fromCache: Boolean): QuerySnapshot {
        val docs = payload.optJSONArray("docs") ?: JSONArray()
        return QuerySnapshot((0 until docs.length()).map {
            DocumentSnapshot.of(db, docs.getJSONObject(it), fromCache)
        }, fromCache)
    }

    /** Reads the result from the server, or from the last result seen when the server can't be
     *  reached. */
    fun get(): Task<QuerySnapshot> = LkCore.async {
        try {
            val res = LkCore.post("/db/query", JSONObject().put("q", spec))
            LkCore.cachePut(cacheKey, JSONObject().put("docs", res.optJSONArray("docs") ?: JSONArray()))
            snapshot(res, false)
        } catch (e: IOException) {
            snapshot(LkCore.cacheGet(cacheKey) ?: throw e, true)
        }
    }

    /** Begins listening to the query's result; remove the registration to stop. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val id = LkCore.Realtime.subscribe("query", JSONObject().put("q", spec), cacheKey,
            onSnap = { payload, fromCache -> listener.onEvent(snapshot(payload, fromCache), null) },
            onError = { e -> listener.onEvent(null, e) },
        )
        return ListenerRegistration { LkCore.Realtime.unsubscribe(id) }
    }
}
