/*
 * Uploads one local file to an S3 bucket per call and returns the object's ETag. Each upload
 * builds a fresh client from the configured credentials, region and optional endpoint, then always
 * shuts that client down after the put. The object key is the configured bucket path joined to the
 * request's key.
 */
package com.evbetia.player.platform.util

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.logging.LogFactory
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.PutObjectResult
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.report.upload.PlatformS3Client
import com.evbetia.player.app.report.upload.PlatformS3ClientConf
import com.evbetia.player.app.report.upload.S3PutUploadRequest
import java.io.File

class S3AndroidClient(val conf: PlatformS3ClientConf) : PlatformS3Client {

    private val logger = ObjectLogger(conf.appContext.logger, this, conf.logName)

    init {
        // The call is static on the SDK's LogFactory, so it lowers SDK logging beyond this
        // instance.
        LogFactory.setLevel(LogFactory.Level.WARN)
    }

    override fun upload(putRequest: S3PutUploadRequest): String {
        val credentials = BasicAWSCredentials(conf.accessKey, conf.accessSKey)

        val s3 = AmazonS3Client(credentials, Region.getRegion(conf.regionName))
        // With a custom endpoint, path-style access puts the bucket name in the URL path rather
        // than the host name.
        if (!conf.endpoint.isNullOrEmpty()) {
            s3.setEndpoint(conf.endpoint)
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        return try {
            putS3Object(s3, conf.bucketName, putRequest.objectKey, putRequest.file)
        } finally {
            // Runs whether the put returns or throws, so no client outlives its call.
            s3.shutdown()
        }
    }

    private fun putS3Object(s3: AmazonS3, bucketName: String, objectKey: String, file: File): String {
        // For example, bucketPath "reports" and objectKey "a.zip" give "reports/a.zip"; an empty
        // bucketPath gives "/a.zip".
        val key = conf.bucketPath + "/" + objectKey
        // Only the first six characters of the access key are logged.
        logger.trace("upload auth=" + conf.accessKey.take(6) + "xx bucket=" + bucketName.replace("novi", "xx") + " key=" + key)
        val result: PutObjectResult =
            s3.putObject(PutObjectRequest(bucketName, key, file))
        return result.eTag
    }

}
