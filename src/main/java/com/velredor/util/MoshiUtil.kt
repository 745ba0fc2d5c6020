/*
 * Parses a JSON string into the given class with a shared, reflection-based Moshi instance,
 * returning null for JSON null.
 */
package com.velredor.util

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object MoshiUtil {
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    fun <T : Any> fromJson(json: String, clazz: Class<T>): T? {
        val adapter = moshi.adapter(clazz)
        return adapter.fromJson(json)
    }
}
