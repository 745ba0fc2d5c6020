/*
 * Holds one read-only map of initial app data keyed by strings.
 */
package com.velredor.flutterchannel.model

class AppStartUpParams(
    val initialAppData: Map<String, Any>,
)
