package com.milaria.store

import com.google.android.gms.tasks.Task

/** A collection path; it is also a `Query` over that collection. */
class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {

    /** The path of the collection itself (e.g. `users`). */
    val path: String get() = collPath
    /** The collection's own, unqualified ID. */
    val id: String get() = collPath.substringAfterLast('/')

    /** A fresh, locally-generated-but-never-written `DocumentReference` with an auto-ID. */
    fun document(): DocumentReference = DocumentReference(db, "$collPath/${autoId()}")
    /** A `DocumentReference` for the document with the given explicit identifier. */
    fun document(id: String): DocumentReference = DocumentReference(db, "$collPath/$id")

    /**
     * Adds `data` to this collection under a fresh, locally generated ID. Returns a
     * `Task<DocumentReference>` firing with a reference to the newly-created document on
     * success, or failing with the write's exception.
     */
    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        return ref.set(data).continueWith { t ->
            t.exception?.let { throw it }
            ref
        }
    }
}
