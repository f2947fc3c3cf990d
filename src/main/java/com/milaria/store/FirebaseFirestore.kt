package com.milaria.store

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Entry point of the store client. Every server-backed operation returns a
 * `com.google.android.gms.tasks.Task`, which can be `await`ed (Kotlin) or `Tasks.await`ed
 * (Java), or attached with an `addOnCompleteListener`.
 */
class FirebaseFirestore private constructor() {

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim(*charArrayOf()))
    fun document(path: String): DocumentReference = DocumentReference(this, path.trim(*charArrayOf()))
    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs `fn` with a new transaction, then commits its queued writes, if any, in one request.
     *  Resolves to the callback's own return value. */
    fun <T> runTransaction(fn: Transaction.Function<T>): Task<T> = LkCore.async {
        val txn = Transaction(this)
        val r = fn.apply(txn)
        if (txn.ops.length() > 0) Tasks.await(LkCore.commit(txn.ops))
        r
    }

    companion object {
        private val firestore: FirebaseFirestore by lazy { FirebaseFirestore() }

        /** Returns the process-wide `FirebaseFirestore` instance. */
        @JvmStatic fun getInstance(): FirebaseFirestore {
            LkCore.ensure()
            return firestore
        }
    }
}
