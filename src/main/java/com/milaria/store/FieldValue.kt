package com.milaria.store

import org.json.JSONObject

/** A sentinel instructing the server to apply a mutation *relative* to the field's current
 *  value, instead of overwriting it outright. */
class FieldValue private constructor(internal val json: JSONObject) {
    companion object {
        @JvmStatic fun delete(): FieldValue =
            FieldValue(JSONObject().put("", "delete"))

        @JvmStatic fun increment(n: Long): FieldValue =
            FieldValue(JSONObject().put("", "inc").put("", n))

        @JvmStatic fun increment(n: Double): FieldValue =
            FieldValue(JSONObject().put("", "inc").put("", n))

        @JvmStatic fun arrayUnion(vararg v: Any?): FieldValue =
            FieldValue(JSONObject().put("", "union").put("", Json.toArr(v.toList())))

        @JvmStatic fun arrayRemove(vararg v: Any?): FieldValue =
            FieldValue(JSONObject().put("", "remove").put("", Json.toArr(v.toList())))
    }
}
