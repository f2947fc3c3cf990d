/*
 * Write options; merge() returns one shared instance with merge enabled.
 */
package com.milaria.store

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
