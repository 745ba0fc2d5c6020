/*
 * Runs plugin work on a separate pool of three threads per plugin name, created on first use and
 * kept in a shared concurrent map. Each submitted task reports its result or error through the
 * callback on a pool thread, and its Future is tracked under a generated id until it ends.
 * Shutdown stops new work for one plugin or for all of them.
 */
package com.velredor.flutterchannel.plugin

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 插件线程管理器
 * 管理每个插件的独立线程池
 */
object PluginThreadManager {
    private const val TAG = "PluginThreadManager"

    // 每个插件的线程池
    private val pluginExecutors = ConcurrentHashMap<String, ExecutorService>()
    // 活动任务追踪
    private val runningTasks = ConcurrentHashMap<String, Future<*>>()

    /**
     * 获取插件的线程池
     */
    private fun getPluginExecutor(pluginName: String): ExecutorService {
        // computeIfAbsent creates the pool atomically, so concurrent first calls for one plugin
        // share a single pool.
        return pluginExecutors.computeIfAbsent(pluginName) {
            Executors.newFixedThreadPool(3).also {
                Log.d(TAG, "Created thread pool for plugin: $pluginName")
            }
        }
    }

    /**
     * 异步执行插件任务
     * @param pluginName 插件名称
     * @param methodName 方法名称
     * @param task 执行的任务
     * @param callback 回调接口
     */
    fun <T> executeAsync(
        pluginName: String,
        methodName: String,
        task: () -> T,
        callback: PluginCallback<T>
    ) {
        val executor = getPluginExecutor(pluginName)
        val taskId = "$pluginName.$methodName.${System.currentTimeMillis()}"

        val future = executor.submit {
            try {
                val result = task()
                callback.onSuccess(result)
            } catch (e: Exception) {
                Log.e(TAG, "Error executing task: $taskId", e)
                // An exception with a null message is reported as the fixed text "Unknown error".
                callback.onError(e.message ?: "Unknown error")
            } finally {
                // Runs after success or failure, so finished tasks never stay tracked.
                runningTasks.remove(taskId)
            }
        }

        runningTasks[taskId] = future
        // 任务可能在登记前已完成,此时不再保留
        if (future.isDone) {
            // The two-argument remove deletes the entry only if it still maps to this future.
            runningTasks.remove(taskId, future)
        }
        Log.d(TAG, "Submitted task: $taskId")
    }

    /**
     * 关闭插件的线程池
     */
    fun shutdownPluginExecutor(pluginName: String) {
        pluginExecutors[pluginName]?.let { executor ->
            executor.shutdown()
            // Removing the entry makes a later executeAsync for this name build a fresh pool.
            pluginExecutors.remove(pluginName)
            Log.d(TAG, "Shutdown thread pool for plugin: $pluginName")
        }
    }

    /**
     * 关闭所有插件的线程池
     */
    fun shutdownAll() {
        pluginExecutors.forEach { (name, executor) ->
            executor.shutdown()
            Log.d(TAG, "Shutdown thread pool for plugin: $name")
        }
        pluginExecutors.clear()
        // The tracked futures are dropped without being cancelled.
        runningTasks.clear()
    }
}
