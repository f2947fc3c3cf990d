/*
 * Converts values both ways between Kotlin types and org.json types. to() walks maps, lists,
 * arrays and sets recursively, turning Int into Long and Float into Double, and FieldValue
 * supplies its own json form. from() unwraps JSONObject into key-ordered maps and JSONArray into
 * lists, and turns JSON null into Kotlin null.
 */
package com.milaria.store

import org.json.JSONArray
import org.json.JSONObject

object Json {
    fun to(v: Any?): Any = when {
        v == null -> JSONObject.NULL
        v is FieldValue -> v.json
        v is Map<*, *> -> {
            JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), to(x)) } }
        }
        v is List<*> -> toArr(v)
        v is Array<*> -> toArr(v.toList())
        v is Set<*> -> toArr(v.toList())
        v is Int -> v.toLong()
        v is Float -> v.toDouble()
        // Int and Float are caught above, so other Number kinds such as Short pass through
        // unchanged.
        v is Boolean || v is Number || v is String -> v
        v is CharSequence -> v.toString()
        v is Enum<*> -> v.name
        else -> v.toString()
    }

    fun toArr(l: List<*>): JSONArray = JSONArray().also { a -> l.forEach { a.put(to(it)) } }

    fun from(v: Any?): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is JSONObject -> map(v)
        v is JSONArray -> (0 until v.length()).map { from(v.opt(it)) }
        v is Int -> v.toLong()
        v is Long || v is Double -> v
        // Whole numbers become Long, the rest Double
        v is Number -> if (v.toDouble() % 1.0 == 0.0) v.toLong() else v.toDouble()
        else -> v
    }

    fun map(o: JSONObject): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        for (k in o.keys()) m[k] = from(o.opt(k))
        return m
    }
}
