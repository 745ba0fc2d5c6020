/*
 * Starts FLActivity and makes sure one shared FlutterEngineGroup exists before it does. Each of
 * the three startFlActivity overloads calls initEngineGroup, then writes the configs into the
 * intent as Gson JSON under FLActivity's extra keys. Configs come from typed objects, from a JSON
 * string parsed with Moshi, or from the bundled zov_fl_config.json asset, which feeds the string
 * overload. appConfig is required; startup params and push config are optional, and their extras
 * are left out when null.
 */
package com.velredor.flutterchannel

import android.app.Activity
import android.content.Intent
import com.velredor.flutterchannel.model.AppConfig
import com.velredor.flutterchannel.model.AppStartUpParams
import com.velredor.flutterchannel.model.FlutterConfigs
import com.velredor.flutterchannel.model.PushConfig
import com.velredor.util.GsonUtil
import com.velredor.util.MoshiUtil
import io.flutter.embedding.engine.FlutterEngineGroup
import java.io.IOException

object ZovFlManager {
    @JvmStatic
    fun startFlActivity(context: Activity, appConfig: AppConfig, appStartUpParams: AppStartUpParams?, pushConfig: PushConfig? = null) {
        initEngineGroup(context)
        context.startActivity(Intent(context, FLActivity::class.java).apply {
            putExtra(FLActivity.APP_CONFIG_JSON, GsonUtil.toJson(appConfig))
            appStartUpParams?.let {
                putExtra(FLActivity.APP_START_UP_PARAMS_JSON, GsonUtil.toJson(it))
            }
            pushConfig?.let {
                putExtra(FLActivity.PUSH_SDK_CONFIG_JSON, GsonUtil.toJson(it))
            }
        })
    }

    /**
     * Created on the first launch and reused afterwards; nothing shown here clears it.
     */
    private var _flutterEngineGroup: FlutterEngineGroup? = null
    val flutterEngineGroup: FlutterEngineGroup?
        get() = _flutterEngineGroup

    private fun initEngineGroup(context: Activity) {
        if (_flutterEngineGroup == null) {
            // The application context keeps the group from holding on to the launching activity.
            _flutterEngineGroup = FlutterEngineGroup(context.applicationContext)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startFlActivity(context: Activity, configJson: String) {
        initEngineGroup(context)
        val intent = Intent(context, FLActivity::class.java)
        // A Moshi result of null and a missing appConfig throw the same IllegalArgumentException,
        // and the activity is not started.
        MoshiUtil.fromJson(configJson, FlutterConfigs::class.java)?.let {
            (it.appConfig ?: throw IllegalArgumentException("appConfig is null")).let { appConfig ->
                intent.putExtra(FLActivity.APP_CONFIG_JSON, GsonUtil.toJson(appConfig))
                it.appStartUpParams?.let {
                    intent.putExtra(FLActivity.APP_START_UP_PARAMS_JSON, GsonUtil.toJson(it))
                }
                it.pushConfig?.let { pConfig ->
                    intent.putExtra(FLActivity.PUSH_SDK_CONFIG_JSON, GsonUtil.toJson(pConfig))
                }
                context.startActivity(intent)
            }
        } ?: throw IllegalArgumentException("appConfig is null")
    }

    @JvmStatic
    fun startFlActivity(context: Activity) {
        context.assets.open("zov_fl_config.json").let {
            // use closes the reader and, with it, the asset stream once the text is read.
            val configJson = it.bufferedReader().use { reader ->
                reader.readText()
            }
            startFlActivity(context, configJson)
        }
    }
}
