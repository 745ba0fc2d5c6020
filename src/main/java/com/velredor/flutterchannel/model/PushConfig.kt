/*
 * Holds a single app key string for push configuration.
 */
package com.velredor.flutterchannel.model

class PushConfig(
    val appKey: String
)
