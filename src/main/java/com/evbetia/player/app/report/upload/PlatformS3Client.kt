package com.evbetia.player.app.report.upload

/**
 * Puts files into the S3 bucket of its PlatformS3ClientConf.
 */
interface PlatformS3Client {
    /**
     * @return the ETag of the stored object
     */
    fun upload(putRequest: S3PutUploadRequest): String
}
