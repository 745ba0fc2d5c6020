/*
 * Hosts the Flutter UI and serves it data through two method channels. The platform channel
 * answers three getter calls with JSON strings taken from the launch intent's extras. The plugin
 * channel forwards any method name and its arguments to ReflectionUtil and returns the result as a
 * map. The engine comes from ZovFlManager's engine group when it exists and from the default
 * FlutterActivity path otherwise. The activity needs its extras, which
 * ZovFlManager.startFlActivity supplies; cleanup releases all plugins before destroying the
 * engine.
 */
package com.velredor.flutterchannel

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velredor.flutterchannel.plugin.PluginManager
import com.velredor.flutterchannel.plugin.ReflectionUtil
import com.velredor.util.GsonUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FLActivity : FlutterActivity() {
    companion object {
        private const val TAG = "FLActivity"
        private const val PLATFORM_CHANNEL = "FLowCode.PlatformChannel"
        private const val PLUGIN_CHANNEL = "FLowCode.PluginChannel"
        private const val CONFIG_METHOD = "getSDKConfig"
        private const val GET_PUSH_SDK_CONFIG = "getJPushSDKConfig"
        private const val GET_INITIAL_DATA_METHOD = "getInitialData"
        private const val REPORT_EXCEPTION_METHOD = "reportException"
        const val APP_CONFIG_JSON = "appConfigJson"
        const val APP_START_UP_PARAMS_JSON = "appStartUpParamsJson"
        const val PUSH_SDK_CONFIG_JSON = "pushSdkConfigJson"
    }

    /**
     * Answers only from the bundle; a key that was never put in the extras yields null on the Dart
     * side.
     */
    class FlMethodHandler(private val bundle: Bundle) : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            Log.d(TAG, "Flutter调用方法名: ${call.method}, 参数：${call.arguments}")
            when (call.method) {
                CONFIG_METHOD -> {
                    val configJson = bundle.getString(APP_CONFIG_JSON)
                    result.success(configJson)
                }
                GET_INITIAL_DATA_METHOD -> {
                    val initialJson = bundle.getString(APP_START_UP_PARAMS_JSON)
                    result.success(initialJson)
                }
                GET_PUSH_SDK_CONFIG -> {
                    val pushConfigJson = bundle.getString(PUSH_SDK_CONFIG_JSON)
                    result.success(pushConfigJson)
                }
                else -> {
                    // Unknown methods succeed with null instead of reporting not-implemented, so
                    // Dart cannot tell them apart from a missing extra.
                    result.success(null)
                }
            }
        }
    }

    inner class FlPluginMethodHandler(private val bundle: Bundle) : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            Log.d(TAG, "Flutter调用插件执行，方法名: ${call.method}, 参数：${call.arguments}")
            // Dart's arguments are wrapped as the single element of the argument array, whatever
            // their type.
            ReflectionUtil.invokeMethodAsync(call.method, methodArgs = arrayOf(call.arguments), callback = { res ->
                try {
                    if (res != null) {
                        Log.d(TAG, "Flutter调用插件方法执行结束，方法名: ${call.method}, 参数：${call.arguments}，执行结果：$res")
                        val map = mutableMapOf<String, Any?>(
                            "success" to true,
                            "message" to "插件调用成功"
                        )
                        // The result is turned into a string and parsed as JSON; if jsonToMap
                        // throws, the catch below reports it with code 9999.
                        map["data"] = GsonUtil.jsonToMap(res.toString())
                        result.success(map)
                    } else {
                        Log.e(TAG, "插件方法执行返回null，方法名: ${call.method}")
                        // A null plugin result is reported as error 9998, not as a success with
                        // empty data.
                        result.error("9998", "插件方法执行返回null", null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(
                        "9999",
                        e.localizedMessage,
                        e.message
                    )
                }
            })
        }

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 配置平台通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLATFORM_CHANNEL).setMethodCallHandler(FlMethodHandler(intent.extras ?: run {
            // Throwing here stops engine configuration, so the activity fails at once when started
            // without extras.
            Log.e(TAG, "configureFlutterEngine: intent.extras is null")
            //拿不到数据直接崩溃，该入口页面不应该独自存在
            throw IllegalArgumentException("FlActivity需要传递参数")
        }))
        // 配置插件通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLUGIN_CHANNEL).setMethodCallHandler(FlPluginMethodHandler(intent.extras!!))
        // 初始化插件管理器
        PluginManager.initialize(applicationContext)
        ReflectionUtil.setApplicationContext(applicationContext)
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        // The group is null when nothing has called ZovFlManager.startFlActivity in this process,
        // for example if the activity is launched another way.
        if (ZovFlManager.flutterEngineGroup == null) {
            Log.e(TAG, "provideFlutterEngine: flutterEngineGroup is null")
            return super.provideFlutterEngine(context)
        }
        // Each launch creates a new engine from the shared group rather than reusing one.
        return ZovFlManager.flutterEngineGroup?.createAndRunDefaultEngine(applicationContext)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are released before the engine is destroyed.
        PluginManager.releaseAllPlugins()
        flutterEngine.destroy()
    }
}
