/*
 * Checks the three forms of ZovFlManager.startFlActivity: typed config and start-up params, one
 * JSON string, and no arguments. Each form starts FLActivity with JSON string extras. Missing
 * config fields are filled with an empty storagePath, an empty startupAppId and loginRequired
 * true. Absent start-up params or push config leave their extra null, except in the no-argument
 * form, whose push config is {"appKey":"beaver"}.
 */
package com.velredor.flutterchannel

import android.app.Activity
import com.velredor.flutterchannel.model.AppConfig
import com.velredor.flutterchannel.model.AppStartUpParams
import com.velredor.flutterchannel.model.PushConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZovFlManagerTest {
    /**
     * Built but not set up; its shadow still records the activities it starts.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    private fun extras(): List<String?> {
        // nextStartedActivity removes the intent it returns, so each call to extras reads the
        // start that followed the previous one.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FLActivity::class.java.name, intent.component!!.className)
        return listOf(FLActivity.APP_CONFIG_JSON, FLActivity.APP_START_UP_PARAMS_JSON, FLActivity.PUSH_SDK_CONFIG_JSON).map { intent.getStringExtra(it) }
    }

    @Test
    fun eachFormStartsFlutterWithJsonExtras() {
        ZovFlManager.startFlActivity(activity, AppConfig("http://a/", "http://d/", "http://s/"), AppStartUpParams(mapOf("k" to "v")))
        val (config, startUp, push) = extras()
        // Fields are written in this order, with the three defaults appended after the URLs.
        assertEquals("""{"httpBaseUrl":"http://a/","httpBaseUrlDebug":"http://d/","ssoUrl":"http://s/","storagePath":"","startupAppId":"","loginRequired":true}""", config)
        assertEquals("""{"initialAppData":{"k":"v"}}""", startUp)
        // The typed form was given no push config, so none is sent.
        assertNull(push)

        ZovFlManager.startFlActivity(activity, """{"appConfig":{"httpBaseUrl":"h","httpBaseUrlDebug":"d","ssoUrl":"s"},"pushConfig":{"appKey":"key"}}""")
        val (jsonConfig, noStartUp, jsonPush) = extras()
        assertEquals("""{"httpBaseUrl":"h","httpBaseUrlDebug":"d","ssoUrl":"s","storagePath":"","startupAppId":"","loginRequired":true}""", jsonConfig)
        assertNull(noStartUp)
        assertEquals("""{"appKey":"key"}""", jsonPush)

        ZovFlManager.startFlActivity(activity)
        // Only the no-argument form supplies a push config of its own.
        assertEquals("""{"appKey":"beaver"}""", extras()[2])
    }

    @Test
    fun configWithoutAppConfigThrows() {
        // A JSON config without appConfig is rejected.
        assertThrows(IllegalArgumentException::class.java) { ZovFlManager.startFlActivity(activity, """{"pushConfig":{"appKey":"key"}}""") }
    }
}
