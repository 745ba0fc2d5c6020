package com.velredor.flutterchannel.model

/**
 * Only appConfig is required (ZovFlManager rejects a config without it); startup params and push config default to null.
 */
class FlutterConfigs(
    val appConfig: AppConfig?,
    val appStartUpParams: AppStartUpParams? = null,
    val pushConfig: PushConfig? = null,
)
