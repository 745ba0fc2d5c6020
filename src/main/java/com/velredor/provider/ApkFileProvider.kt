package com.velredor.provider

import androidx.core.content.FileProvider
import com.velredor.appupdate.R

/**
 * 用于处理更新包 apk 文件的 FileProvider
 */
class ApkFileProvider : FileProvider(R.xml.apk_file_paths)
