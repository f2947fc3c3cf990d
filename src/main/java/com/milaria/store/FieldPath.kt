package com.milaria.store

/**
 * Names a field that can't be addressed by a plain dotted string (e.g. one with `.` in its
 * own name, or the synthetic document-ID field).
 */
class FieldPath private constructor(internal val segments: List<String>) {
    internal val dotted: String get() = segments.joinToString(".")
    companion object {
        private val DOC_ID = FieldPath(listOf("__name__"))
        @JvmStatic fun documentId(): FieldPath = DOC_ID
        @JvmStatic fun of(vararg names: String): FieldPath = FieldPath(names.toList())
    }
}
