/*
 * Treats its argument as a JSON key and returns that member's string form, or null if it is
 * missing or not a primitive; every kind value reads the same way.
 */
package com.pritabex.app.data.repository

import com.google.gson.JsonObject

class JsonStringLookup(
    val json: JsonObject,
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val key = p1 as String
        return when (kind) {
            0 -> json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            1 -> json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            else -> json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        }
    }
}
