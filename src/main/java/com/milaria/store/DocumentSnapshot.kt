/*
 * Wraps one document's decoded field map, where a null map means the document does not exist, and
 * reads nested values by walking that map one segment at a time.
 */
package com.milaria.store

import org.json.JSONObject

/**
 * A read document — `data` and field reads are `null` when it doesn't exist.
 * Callers should check [exists] before reading fields.
 */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val map: Map<String, Any?>?,
    fromCache: Boolean,
) {
    val metadata: SnapshotMetadata = SnapshotMetadata(fromCache)
    val id: String get() = reference.id
    fun exists(): Boolean = map != null

    val data: Map<String, Any?>? get() = map

    /**
     * A field stored with a null value counts as absent here.
     */
    fun contains(field: String): Boolean = get(field) != null
    fun get(field: String): Any? {
        var cur: Any? = map ?: return null
        for (seg in field.split(*charArrayOf())) {
            cur = (cur as? Map<*, *>)?.get(seg) ?: return null
        }
        return cur
    }
    fun get(field: FieldPath): Any? {
        var cur: Any? = map ?: return null
        for (seg in field.segments) {
            // A missing segment, a null value or a non-map parent ends the walk with null; e.g.
            // for data {a:{b:1}}, segments [a,b] give 1 and [a,c] give null.
            cur = (cur as? Map<*, *>)?.get(seg) ?: return null
        }
        return cur
    }
    fun getString(field: String): String? = get(field) as? String
    /**
     * Any Number is converted, so a stored 2.9 reads back as 2.
     */
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getDouble(field: String): Double? = (get(field) as? Number)?.toDouble()
    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    companion object {
        fun of(db: FirebaseFirestore, o: JSONObject, fromCache: Boolean = false): DocumentSnapshot {
            // A document exists unless "exists" is explicitly false, and only when "data" is
            // present and non-null; e.g. {exists:true, data:null} yields a missing document.
            val exists = o.optBoolean("exists", true) && o.has("data") && !o.isNull("data")
            val ref = DocumentReference(db, o.getString("path"))
            val map = if (exists) Json.map(o.getJSONObject("data")) else null
            return DocumentSnapshot(ref, map, fromCache)
        }
    }
}
