/*
 * Holds the update description that Gson parses from JSON, each field mapped from a snake_case key
 * by @SerializedName. Keys absent from the JSON keep their initial values, so a missing
 * is_force_update reads as true.
 */
package com.velredor.update

import com.google.gson.annotations.SerializedName

class UpdateInfo {

    /**
     * 应用 id
     */
    @SerializedName("app_id")
    var applicationId: String = ""

    /**
     * apk 包下载地址
     */
    @SerializedName("download_url")
    var downloadUrl: String = ""

    /**
     * 是否强制升级
     */
    @SerializedName("is_force_update")
    var isForce: Boolean = true

    /**
     * app 版本号（versionName）
     */
    @SerializedName("app_version")
    var appVersion: String = ""

    /**
     * app 名称
     */
    @SerializedName("app_name")
    var appName: String = ""
}
