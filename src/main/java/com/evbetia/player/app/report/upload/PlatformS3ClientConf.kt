package com.evbetia.player.app.report.upload

import com.evbetia.player.app.conf.IAppContext

/**
 * Objects are stored in bucketName under bucketPath. An endpoint, when set, replaces the region's S3 host.
 */
data class PlatformS3ClientConf(
    val accessKey: String,
    val accessSKey: String,
    val regionName: String,
    val bucketName: String,
    val bucketPath: String,
    val appContext: IAppContext,
    val logName: String,
    val endpoint: String? = null
)
