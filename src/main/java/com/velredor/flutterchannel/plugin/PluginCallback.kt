/*
 * Receiver for one plugin call's outcome: a typed result or an error string.
 */
package com.velredor.flutterchannel.plugin

/**
 * 插件回调接口
 */
interface PluginCallback<T> {
    fun onSuccess(result: T)
    fun onError(error: String)
}
