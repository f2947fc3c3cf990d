/*
 * Collects writes for one transaction as JSON operations in ops, in call order, while reads go
 * straight to the server. Each set, update and delete builds its operation through WriteBatch
 * helpers and returns this for chaining.
 */
package com.milaria.store

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

class Transaction(private val db: FirebaseFirestore) {
    /**
     * Only appended to; nothing here removes or reorders entries.
     */
    internal val ops = JSONArray()

    @Throws(LkCore.HttpError::class, IOException::class, JSONException::class)
    fun get(ref: DocumentReference): DocumentSnapshot = ref.fetchServer()

    fun set(ref: DocumentReference, data: Any): Transaction {
        ops.put(WriteBatch.setOp(ref, data, false))
        return this
    }

    fun set(ref: DocumentReference, data: Any, options: SetOptions): Transaction {
        ops.put(WriteBatch.setOp(ref, data, options.merge))
        return this
    }

    fun update(ref: DocumentReference, data: Map<String, Any?>): Transaction {
        ops.put(WriteBatch.updateOp(ref, data))
        return this
    }

    fun update(ref: DocumentReference, field: String, value: Any?, vararg more: Any?): Transaction {
        ops.put(WriteBatch.updateOp(ref, WriteBatch.pairs(field, value, more)))
        return this
    }

    fun delete(ref: DocumentReference): Transaction {
        ops.put(WriteBatch.deleteOp(ref))
        return this
    }

    fun interface Function<T> {
        @Throws(LkCore.HttpError::class, IOException::class, JSONException::class)
        fun apply(transaction: Transaction): T
    }
}
