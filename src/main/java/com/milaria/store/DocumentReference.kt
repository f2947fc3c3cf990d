/*
 * Addresses one document by its slash-separated path and turns reads, writes and live listening
 * into LkCore calls. Reads post the path to the server and keep the returned JSON in LkCore's
 * cache under that path. When the server call throws an IOException, a read can fall back to that
 * cached copy. Each write wraps a single WriteBatch op in a one-element array and commits it on
 * its own. Listeners subscribe under the same path key that reads use for the cache.
 */
package com.milaria.store

import com.google.android.gms.tasks.Task
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** A pointer to a single document path in Firestore. */
class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    val path: String,
) {
    /** The path's last segment — the document's own ID. */
    val id: String get() = path.substringAfterLast('/')
    /** The `CollectionReference` containing this document. */
    val parent: CollectionReference get() = CollectionReference(db, path.substringBeforeLast('/'))

    /** A `CollectionReference` for the (sub)collection named `name` under this document. */
    fun collection(name: String): CollectionReference = CollectionReference(db, "$path/$name")

    // ── Read ───────────────────────────────────────────────────────────────────
    internal fun fetchServer(): DocumentSnapshot {
        // The server's JSON is cached verbatim under "doc", so a later CACHE read or an offline
        // fallback rebuilds the same snapshot, only with fromCache set.
        val doc = LkCore.post("/db/get", JSONObject().put("path", path))
        // opportunistic, verbatim cache of the last doc we actually saw for this path.
        LkCore.cachePut("$path", JSONObject().put("doc", doc))
        return DocumentSnapshot.of(db, doc)
    }

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)
    /**
     * CACHE never contacts the server and fails with UNAVAILABLE when nothing is cached; DEFAULT
     * and SERVER both try the server first.
     */
    fun get(source: Source): Task<DocumentSnapshot> = LkCore.async {
        if (source == Source.CACHE) {
            val c = LkCore.cacheGet("$path")
            val cd = c?.optJSONObject("doc")
            if (cd != null) DocumentSnapshot.of(db, cd, fromCache = true)
            else throw FirebaseFirestoreException("", FirebaseFirestoreException.Code.UNAVAILABLE)
        } else {
            try {
                fetchServer()
            } catch (e: IOException) {
                // Only an IOException reaches this fallback; other failures propagate. SERVER
                // rethrows it as is. DEFAULT returns a cached copy if one exists, or else the
                // original IOException surfaces.
                if (source == Source.SERVER) throw e
                val c = LkCore.cacheGet("$path")
                val cd = c?.optJSONObject("doc")
                if (cd != null) DocumentSnapshot.of(db, cd, fromCache = true) else throw e
            }
        }
    }

    // ── Write ───────────────────────────────────────────────────────────────────
    fun set(data: Any): Task<Void?> = LkCore.commit(JSONArray().put(WriteBatch.setOp(this, data, merge = false)))
    fun set(data: Any, options: SetOptions): Task<Void?> = LkCore.commit(JSONArray().put(WriteBatch.setOp(this, data, merge = options.merge)))

    fun update(data: Map<String, Any>): Task<Void?> = LkCore.commit(JSONArray().put(WriteBatch.updateOp(this, data)))
    /**
     * The first field/value pair and the extra varargs are handed to WriteBatch.pairs to build the
     * update map.
     */
    fun update(field: String, value: Any?, vararg more: Any?): Task<Void?> =
        LkCore.commit(JSONArray().put(WriteBatch.updateOp(this, WriteBatch.pairs(field, value, more))))
    fun update(field: FieldPath, value: Any?, vararg more: Any?): Task<Void?> =
        LkCore.commit(JSONArray().put(WriteBatch.updateOp(this, WriteBatch.pairs(field, value, more))))

    fun delete(): Task<Void?> = LkCore.commit(JSONArray().put(WriteBatch.deleteOp(this)))

    // ── Live listener ───────────────────────────────────────────────────────────
    /** Begins listening to this document. Returns a `ListenerRegistration` that unsubscribes
     *  the listener. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        // Payloads without a "doc" object are dropped without calling the listener.
        val id = LkCore.Realtime.subscribe("doc", JSONObject().put("path", path), "$path",
            onSnap = { payload, fromCache ->
                val doc = payload.optJSONObject("doc")
                if (doc != null) listener.onEvent(DocumentSnapshot.of(db, doc, fromCache), null)
            },
            onError = { e -> listener.onEvent(null, e) },
        )
        return ListenerRegistration { LkCore.Realtime.unsubscribe(id) }
    }

    /**
     * Equality and hash use only the path, so references from different FirebaseFirestore
     * instances to the same path compare equal.
     */
    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
}
