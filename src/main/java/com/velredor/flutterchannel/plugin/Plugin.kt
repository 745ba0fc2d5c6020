package com.velredor.flutterchannel.plugin

/**
 * 插件基接口
 */
interface Plugin {
    /**
     * 获取插件名称
     */
    fun getPluginName(): String
    
    /**
     * 获取插件版本
     */
    fun getPluginVersion(): String
    
    /**
     * 初始化插件
     */
    fun initialize()
    
    /**
     * 释放插件资源
     */
    fun release()
}
