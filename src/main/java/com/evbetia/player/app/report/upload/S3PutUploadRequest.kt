package com.evbetia.player.app.report.upload

import java.io.File

/**
 * The file to store, under objectKey below the bucket path.
 */
class S3PutUploadRequest(
    val objectKey: String,
    val file: File
)
