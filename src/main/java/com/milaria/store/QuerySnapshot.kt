/*
 * Query result iterable over its documents, with metadata recording only whether it came from
 * cache.
 */
package com.milaria.store

class QuerySnapshot(val documents: List<DocumentSnapshot>, fromCache: Boolean) : Iterable<DocumentSnapshot> {
    val metadata = SnapshotMetadata(fromCache)

    fun isEmpty(): Boolean = documents.isEmpty()

    fun size(): Int = documents.size

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}
