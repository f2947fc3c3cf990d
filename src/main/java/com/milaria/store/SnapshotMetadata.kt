/*
 * Snapshot flags; only cache origin is stored, and hasPendingWrites() always returns false.
 */
package com.milaria.store

class SnapshotMetadata(val isFromCache: Boolean) {
    fun hasPendingWrites(): Boolean = false
}
