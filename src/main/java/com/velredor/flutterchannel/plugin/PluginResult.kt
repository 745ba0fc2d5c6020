package com.velredor.flutterchannel.plugin

/**
 * 插件结果类
 */
data class PluginResult(
    val success: Boolean,
    val message: String,
    val data: Any?
)
