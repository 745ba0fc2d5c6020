/*
 * Shares one Gson to turn objects into JSON and JSON objects back into maps, whose numbers come
 * back as Double (0 becomes 0.0).
 */
package com.velredor.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtil {
    private val gson = Gson()
    fun toJson(any: Any): String {
        return gson.toJson(any)
    }

    fun jsonToMap(json: String): Map<String, Any?> {
        return gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type)
    }
}
