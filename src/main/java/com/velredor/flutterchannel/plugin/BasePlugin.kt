/*
 * Abstract Plugin base that keeps pending callbacks in a concurrent map and builds JSON result
 * strings. registerCallback stores a callback under a key built from plugin name, method name,
 * timestamp and sequence. Later, handleAsyncResult or handleError takes the matching entry for
 * that method with the lowest key in string order, fires it once and removes it.
 * unregisterCallback drops a key without firing it. Because the map is concurrent, registration
 * and completion may run on different threads.
 */
package com.velredor.flutterchannel.plugin

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 插件基类
 */
abstract class BasePlugin(protected val context: Context) : Plugin {
    
    private val TAG = "BasePlugin"

    // 回调映射表，用于管理异步回调
    private val callbacks = ConcurrentHashMap<String, PluginCallback<Any>>()
    /**
     * Shared by every method of this plugin instance, so each key gets a distinct trailing number
     * even within one millisecond.
     */
    private val callbackSequence = AtomicLong()

    /**
     * 注册回调
     * @param methodName 方法名
     * @param callback 回调对象
     * @return 回调ID
     */
    fun registerCallback(methodName: String, callback: PluginCallback<Any>): String {
        // Key shape is "plugin.method.millis.sequence"; the sequence keeps two registrations of one
        // method in the same millisecond apart.
        val callbackKey = "${getPluginName()}.$methodName.${System.currentTimeMillis()}.${callbackSequence.incrementAndGet()}"
        // A key that already exists would be overwritten, but the sequence part makes repeated
        // keys impossible within this instance.
        callbacks[callbackKey] = callback
        Log.d(TAG, "Registered callback for $methodName with ID: $callbackKey")
        return callbackKey
    }

    /**
     * 移除回调
     * @param callbackKey registerCallback 返回的回调ID
     */
    fun unregisterCallback(callbackKey: String) {
        // Removing an unknown or already fired key does nothing.
        callbacks.remove(callbackKey)
    }
    
    /**
     * 处理异步回调，调用注册的回调方法（自动移除）
     * @param methodName 方法名
     * @param result 结果
     */
    protected fun handleAsyncResult(methodName: String, result: Any) {
        // The trailing dot keeps method names apart: prefix "cam.take." does not match
        // "cam.takePhoto.1700000000000.3".
        val callbackKeyPrefix = "${getPluginName()}.$methodName."
        val callbackEntry = callbacks.entries
            .filter { it.key.startsWith(callbackKeyPrefix) }
            .sortedBy { it.key }
            .firstOrNull()
        
        // If no callback matches, nothing is fired and only a warning is logged.
        callbackEntry?.let {
            try {
                it.value.onSuccess(result)
            } catch (e: Exception) {
                Log.e(TAG, "Error in callback execution for $methodName", e)
                // A failing onSuccess is reported to the same callback's onError, so one callback
                // can see both calls.
                it.value.onError("Callback execution failed: ${e.message}")
            } finally {
                // 从映射表中移除回调，避免重复调用
                callbacks.remove(it.key)
                // The finally block removes the entry whether the callback succeeded or threw, so
                // a later result for this method reaches the next registration instead.
                Log.d(TAG, "Handled async result for $methodName with ID: ${it.key}")
            }
        } ?: run {
            Log.w(TAG, "No matching callback found for $methodName")
        }
    }
    
    /**
     * 处理错误回调
     * @param methodName 方法名
     * @param error 错误信息
     */
    protected fun handleError(methodName: String, error: String) {
        // Uses the same prefix match and lowest-key choice as handleAsyncResult, so an error
        // consumes the same entry a success would have consumed.
        val callbackKeyPrefix = "${getPluginName()}.$methodName."
        val callbackEntry = callbacks.entries
            .filter { it.key.startsWith(callbackKeyPrefix) }
            .sortedBy { it.key }
            .firstOrNull()
        
        callbackEntry?.let {
            try {
                // An exception from onError is logged and not rethrown.
                it.value.onError(error)
            } catch (e: Exception) {
                Log.e(TAG, "Error in error callback execution for $methodName", e)
            } finally {
                // 从映射表中移除回调
                callbacks.remove(it.key)
                Log.d(TAG, "Handled error for $methodName with ID: ${it.key}: $error")
            }
        } ?: run {
            Log.w(TAG, "No matching callback found for $methodName")
        }
    }

    /**
     * 创建成功的JSON结果
     * @param message 成功消息
     * @return JSON结果字符串
     */
    @Throws(JSONException::class)
    protected fun createSuccessResult(message: String): String {
        // Produces {"code":0,"message":...}, where code 0 marks success.
        val json = JSONObject()
        json.put("code", 0)
        json.put("message", message)
        return json.toString()
    }
    
    /**
     * 创建错误的JSON结果
     * @param error 错误信息
     * @param code 错误代码
     * @return JSON结果字符串
     */
    @Throws(JSONException::class)
    protected fun createErrorResult(error: String, code: Int): String {
        // Uses the key "error" instead of "message", with a caller-chosen code.
        val json = JSONObject()
        json.put("error", error)
        json.put("code", code)
        return json.toString()
    }
    
    /**
     * 创建包含数据的JSON结果
     * @param data 数据对象
     * @return JSON结果字符串
     */
    @Throws(JSONException::class)
    protected fun createDataResult(data: Any): String {
        // Success shape with the payload under "data".
        val json = JSONObject()
        json.put("code", 0)
        json.put("data", data)
        return json.toString()
    }
}
