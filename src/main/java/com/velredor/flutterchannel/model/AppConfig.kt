/*
 * Immutable settings holder: a base URL and debug base URL, an SSO URL, a storage path, startup
 * identifiers and a login flag.
 */
package com.velredor.flutterchannel.model

class AppConfig(
    val httpBaseUrl: String,
    val httpBaseUrlDebug: String,
    val ssoUrl: String,
    val storagePath: String = "",
    val startupAppId: String = "",
    val startupPageId: String? = null,  // 可选
    val loginRequired: Boolean = true,
)
