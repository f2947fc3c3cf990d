/*
 * Collects set, update and delete operations as JSON objects in one array, then hands the whole
 * array to LkCore.commit. Each builder method appends one op and returns the same batch, so calls
 * chain and ops keep the order they were added in. The companion functions build the op shapes,
 * and update keys become arrays of path segments. An empty batch completes at once without calling
 * LkCore.
 */
package com.milaria.store

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject

/** Collects write operations as JSON ops and commits them together through LkCore. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = JSONArray()

    fun set(ref: DocumentReference, data: Any): WriteBatch {
        ops.put(setOp(ref, data, false))
        return this
    }

    /**
     * Only the merge flag of options reaches the op.
     */
    fun set(ref: DocumentReference, data: Any, options: SetOptions): WriteBatch {
        ops.put(setOp(ref, data, options.merge))
        return this
    }

    fun update(ref: DocumentReference, data: Map<String, Any?>): WriteBatch {
        ops.put(updateOp(ref, data))
        return this
    }

    fun update(ref: DocumentReference, field: String, value: Any?, vararg more: Any?): WriteBatch {
        ops.put(updateOp(ref, pairs(field, value, more)))
        return this
    }

    fun delete(ref: DocumentReference): WriteBatch {
        ops.put(deleteOp(ref))
        return this
    }

    fun commit(): Task<Void> =
        if (ops.length() == 0) Tasks.forResult<Void>(null) else LkCore.commit(ops)

    companion object {
        fun setOp(ref: DocumentReference, data: Any, merge: Boolean): JSONObject =
            JSONObject().put("op", "set").put("path", ref.path)
                .put("data", Json.to(data)).put("merge", merge)

        fun updateOp(ref: DocumentReference, data: Map<*, Any?>): JSONObject {
            val fields = JSONArray()
            data.forEach { (k, v) ->
                // Plain keys are dotted paths; FieldPath keys carry their segments already.
                val segs = (k as? FieldPath)?.segments ?: k.toString().split('.')
                // Each field is stored as [segments, value]; for example "a.b" to 1 becomes
                // [["a","b"],1].
                fields.put(JSONArray().put(JSONArray(segs)).put(Json.to(v)))
            }
            return JSONObject().put("op", "update").put("path", ref.path).put("fields", fields)
        }

        fun deleteOp(ref: DocumentReference): JSONObject =
            JSONObject().put("op", "delete").put("path", ref.path)

        /** Builds an ordered field map from the first pair plus alternating key/value entries in [more]. */
        fun pairs(first: Any, value: Any?, more: Array<out Any?>): Map<Any, Any?> {
            val m = linkedMapOf<Any, Any?>(first to value)
            var i = 0
            // A trailing key with no value is dropped; if more has size 3, only one extra pair is
            // stored.
            while (i + 1 < more.size) {
                // A null key throws NullPointerException here.
                m[more[i]!!] = more[i + 1]; i += 2
            }
            return m
        }
    }
}
