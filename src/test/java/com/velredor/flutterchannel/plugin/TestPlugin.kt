/*
 * Offers one method for each outcome the plugin bridge handles. echo both returns JSON and posts
 * it as the async result, silent posts null, garbled posts text that is not JSON, store returns
 * nothing, and fail throws. answer and reject open BasePlugin's result handlers to tests, while
 * the three flags record lifecycle calls and stored arguments.
 */
package com.velredor.flutterchannel.plugin

import android.content.Context

/** A plugin as an app that uses the bridge would hand it in. */
class TestPlugin(context: Context) : BasePlugin(context) {
    var initialized = false
    var released = false
    var stored: String? = null

    override fun getPluginName() = "test"
    override fun getPluginVersion() = "1"
    override fun initialize() { initialized = true }
    override fun release() { released = true }

    /**
     * The same JSON travels both ways: as the return value and as the async result posted under
     * "echo".
     */
    fun echo(text: String): String = createDataResult(text).also { ReflectionUtil.handleAsyncResult(javaClass.name, "echo", it) }

    fun silent(arguments: Any?) = ReflectionUtil.handleAsyncResult(javaClass.name, "silent", null)

    fun garbled(arguments: Any?) = ReflectionUtil.handleAsyncResult(javaClass.name, "garbled", "not json")

    /**
     * Mixed parameter types (Int, Map, nullable String) check matching by argument type, including
     * null.
     */
    fun store(count: Int, values: Map<*, *>, note: String?) { stored = "$count $values $note" }

    fun fail(text: String): String = throw IllegalStateException("boom $text")

    fun answer(methodName: String, result: Any) = handleAsyncResult(methodName, result)

    fun reject(methodName: String, error: String) = handleError(methodName, error)
}
