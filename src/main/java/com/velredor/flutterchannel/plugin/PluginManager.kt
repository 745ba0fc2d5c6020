/*
 * Process-wide registry that maps plugin names to Plugin instances, runs their initialize and
 * release hooks, and dispatches calls by reflection. invokePluginMethod looks up the plugin and
 * hands a block to PluginThreadManager.executeAsync together with the caller's callback. The block
 * finds a public method by name and by argument fit according to ReflectionUtil. For BasePlugin
 * instances, it registers the callback so the plugin can complete it later, and then invokes the
 * method. If any step fails, the registration is undone and an exception carrying the underlying
 * message is thrown from the block.
 */
package com.velredor.flutterchannel.plugin

import android.content.Context
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap

/**
 * 插件管理器
 * 负责插件的注册、生命周期管理及调用
 */
object PluginManager {
    private val TAG = "PluginManager"

    // 存储所有已注册的插件
    private val plugins = ConcurrentHashMap<String, Plugin>()

    // Application Context
    private var applicationContext: Context? = null
    
    /**
     * 初始化管理器
     */
    fun initialize(context: Context) {
        // Stores the application context rather than the given one, so no activity is held.
        applicationContext = context.applicationContext
        Log.d(TAG, "PluginManager initialized")
    }
    
    /**
     * 注册插件
     * @param plugin 插件实例
     */
    fun registerPlugin(plugin: Plugin) {
        val pluginName = plugin.getPluginName()
        // A second plugin with the same name replaces the first.
        plugins[pluginName] = plugin
        Log.d(TAG, "Registered plugin: $pluginName, version: ${plugin.getPluginVersion()}")
    }
    
    /**
     * 获取已注册的插件
     * @param pluginName 插件名称
     * @return 插件实例，如果未找到则返回null
     */
    fun getPlugin(pluginName: String): Plugin? {
        // Returns null when the name was never registered.
        return plugins[pluginName]
    }
    
    /**
     * 获取所有已注册的插件
     */
    fun getAllPlugins(): List<Plugin> {
        // Returns a copy, so later registrations do not change a list already returned.
        return plugins.values.toList()
    }
    
    /**
     * 初始化所有插件
     */
    fun initializeAllPlugins() {
        // Iteration order of the map is not defined, so plugins must not depend on one another's
        // initialization order.
        plugins.forEach { (_, plugin) ->
            plugin.initialize()
        }
        Log.d(TAG, "Initialized all plugins")
    }
    
    /**
     * 释放所有插件资源
     */
    fun releaseAllPlugins() {
        plugins.forEach { (_, plugin) ->
            plugin.release()
        }
        Log.d(TAG, "Released all plugins")
    }
    
    /**
     * 调用插件方法
     * 
     * @param pluginName 插件名称
     * @param methodName 方法名称
     * @param args 方法参数
     * @param callback 结果回调
     */
    fun invokePluginMethod(pluginName: String, methodName: String, callback: PluginCallback<Any>, vararg args: Any?) {
        val plugin = getPlugin(pluginName)
        
        // A missing plugin is reported immediately on the calling thread, and no async work is
        // started.
        if (plugin == null) {
            Log.e(TAG, "Plugin not found: $pluginName")
            callback.onError("Plugin not found: $pluginName")
            return
        }
        
        // 异步执行
        PluginThreadManager.executeAsync(pluginName, methodName, {
            // Declared outside the try so the catch block can undo a registration made before the
            // failure.
            var callbackKey: String? = null
            (try {
                // 按名称和参数类型查找插件方法
                val method = plugin.javaClass.methods.firstOrNull {
                    // Takes the first match in getMethods order, which includes inherited public
                    // methods and is not sorted, so two overloads that both fit these args give no
                    // defined choice.
                    it.name == methodName && ReflectionUtil.isParameterTypesMatch(it.parameterTypes, args)
                } ?: throw NoSuchMethodException("${plugin.javaClass.name}.$methodName${args.contentToString()}")
                method.isAccessible = true
                
                // The callback is registered before invoke, so a plugin that completes during the
                // call itself still finds the callback. Plugins that are not BasePlugin get
                // nothing registered.
                if (plugin is BasePlugin) {
                    // 为异步方法注册回调
                    callbackKey = plugin.registerCallback(methodName, callback)
                }
                
                // A null return value becomes Unit before the block hands its result back.
                method.invoke(plugin, *args)
            } catch (e: Exception) {
                // callbackKey is set only after a BasePlugin registration, so the cast holds
                // whenever this runs.
                callbackKey?.let { (plugin as BasePlugin).unregisterCallback(it) }
                // InvocationTargetException is unwrapped so the message comes from the plugin
                // method itself. Only the message text is kept.
                throw Exception("Failed to invoke method: ${(e as? InvocationTargetException)?.targetException?.message ?: e.message}")
            }) ?: Unit
        }, callback)
    }
}
