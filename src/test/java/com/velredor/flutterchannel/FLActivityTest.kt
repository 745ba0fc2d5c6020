/*
 * Runs FLActivity from the intent that ZovFlManager.startFlActivity builds, and plays the Dart
 * side on two channels of its engine. FLowCode.PlatformChannel answers with the launch extras and
 * fixed values. FLowCode.PluginChannel takes "class.method" paths, replies with the plugin's async
 * JSON parsed to a map, and answers failures with the codes 9998 or 9999. Destroying the activity
 * releases the plugins that PluginManager holds.
 */
package com.velredor.flutterchannel

import android.app.Activity
import android.content.Intent
import com.velredor.flutterchannel.plugin.PluginManager
import com.velredor.flutterchannel.plugin.ReflectionUtil
import com.velredor.flutterchannel.plugin.TestPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FLActivityTest {
    private val launched by lazy {
        val caller = Robolectric.buildActivity(Activity::class.java).get()
        ZovFlManager.startFlActivity(caller)
        // Starting from the captured intent gives FLActivity the exact extras that startFlActivity
        // put in.
        Robolectric.buildActivity(FLActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
    }

    /** Another test may have handed ReflectionUtil a context already; here FLActivity must. */
    @Before
    fun forgetContext() = ReflectionHelpers.setField(ReflectionUtil, "applicationContext", null)

    /** Plays the Dart side: calls [method] on [channel] and gives back the reply, as success or as error. */
    private fun call(channel: String, method: String, arguments: Any? = null): List<Any?> {
        val reply = mutableListOf<Any?>()
        launched.get().flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            // A success adds two items and an error adds two, so a second reply to the same call
            // would lengthen the list and break the equality checks.
            override fun success(result: Any?) { reply.addAll(listOf("success", result)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.addAll(listOf(errorCode, errorMessage)) }
        })
        return reply
    }

    @Test
    fun platformChannelAnswersExtrasAndEngineCleanUpReleasesPlugins() {
        val extras = launched.get().intent
        // Each of these methods answers with its launch extra as it is; getJPushSDKConfig gives
        // the push config that the no-argument startFlActivity supplies.
        assertEquals(listOf("success", extras.getStringExtra(FLActivity.APP_CONFIG_JSON)), call("FLowCode.PlatformChannel", "getSDKConfig"))
        assertEquals(listOf("success", extras.getStringExtra(FLActivity.APP_START_UP_PARAMS_JSON)), call("FLowCode.PlatformChannel", "getInitialData"))
        assertEquals(listOf("success", """{"appKey":"beaver"}"""), call("FLowCode.PlatformChannel", "getJPushSDKConfig"))
        assertEquals(listOf("success", null), call("FLowCode.PlatformChannel", "reportException"))

        val plugin = TestPlugin(RuntimeEnvironment.getApplication())
        // Registered only after launch, yet it must still be released when the activity is
        // destroyed.
        PluginManager.registerPlugin(plugin)
        launched.destroy()
        assertTrue(plugin.released)
    }

    @Test
    fun pluginChannelRepliesWithPluginJsonAsMap() {
        val reply = call("FLowCode.PluginChannel", "${TestPlugin::class.java.name}.echo", "hi")
        // echo's {"code":0,"data":"hi"} comes back parsed, with 0 as Gson's 0.0, wrapped in a map
        // with success true and a message.
        assertEquals(listOf("success", mapOf("success" to true, "message" to "插件调用成功", "data" to mapOf("code" to 0.0, "data" to "hi"))), reply)
    }

    @Test
    fun pluginChannelErrors() {
        // silent reports a null async result, which the channel answers with code 9998.
        assertEquals("9998", call("FLowCode.PluginChannel", "${TestPlugin::class.java.name}.silent")[0])
        val failed = call("FLowCode.PluginChannel", "${TestPlugin::class.java.name}.fail", "x")
        // A result posted for fail after its error reply must not reach the caller a second time.
        ReflectionUtil.handleAsyncResult(TestPlugin::class.java.name, "fail", "{}")
        assertEquals(listOf("9998", "插件方法执行返回null"), failed)
        // A path with no dot cannot be split into class and method, so it also gets 9998.
        assertEquals("9998", call("FLowCode.PluginChannel", "NoDots")[0])
        // An async result that is not JSON gets 9999 instead.
        assertEquals("9999", call("FLowCode.PluginChannel", "${TestPlugin::class.java.name}.garbled")[0])
    }

    @Test
    fun startedWithoutExtrasThrows() {
        assertThrows(IllegalArgumentException::class.java) { Robolectric.buildActivity(FLActivity::class.java, Intent()).setup() }
    }
}
