package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uploads report files to S3. A report file name starts with the path parts made by
 * encodePathPrefix, which become folders of the object key. Each file is gzipped into the tmp
 * folder and deleted only after its upload has succeeded; a failed upload stops the run and the
 * rest stay for the next one.
 */
public class ReportUploadS3Handler implements ReportUploadWorker.ReportUploadHandler {
    static final String PATH_PART_END = "~";
    static final String CHARSET = "UTF-8";

    final IAppContext appContext;
    final ObjectLogger logger;
    final String name;
    final File tmpStorage;

    public ReportUploadS3Handler(IAppContext appContext, String name, File tmpStorage) {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, name);
        this.name = name;
        this.tmpStorage = tmpStorage;
    }

    /**
     * Each part is URL encoded and ended with '~', which the encoding never leaves in a part; a
     * null or empty part becomes "-".
     */
    public static String encodePathPrefix(String... parts) {
        StringBuilder prefix = new StringBuilder();
        try {
            for (String part : parts) {
                prefix.append(StringUtils.isEmpty(part) ? "-" : URLEncoder.encode(part, CHARSET));
                prefix.append(PATH_PART_END);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return prefix.toString();
    }

    /**
     * The object key of a report file: its path parts as folders, then the rest of its name.
     */
    public static String getObjectKey(String fileName) throws UnsupportedEncodingException {
        String[] parts = fileName.split(PATH_PART_END, -1);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            key.append(URLDecoder.decode(parts[i], CHARSET)).append('/');
        }
        return key.append(parts[parts.length - 1]).toString();
    }

    @Override
    public void upload(Iterator<File> reports) throws Exception {
        PlatformS3Client client = createClient();
        if (client == null) {
            logger.warning("S3 upload is not configured, keeping report files");
            return;
        }
        while (reports.hasNext()) {
            File report = reports.next();
            File gzipped = new File(tmpStorage, report.getName() + ".gz.tmp");
            try {
                gzip(report, gzipped);
                String objectKey = getObjectKey(report.getName()) + ".gz";
                String etag = client.upload(new S3PutUploadRequest(objectKey, gzipped));
                logger.debug("uploaded " + objectKey + " etag=" + etag);
                if (!report.delete()) {
                    logger.warning("can't delete uploaded report file " + report);
                }
            } finally {
                //noinspection ResultOfMethodCallIgnored
                gzipped.delete();
            }
        }
    }

    /**
     * Settings reporting.s3.{accessKey, accessSKey, regionName, bucketName, bucketPath}, named as
     * PlatformS3ClientConf names them, and the optional reporting.s3.endpoint; null while any other is missing.
     */
    PlatformS3Client createClient() {
        IEnvConf envConf = appContext.getEnvConf();
        String accessKey = envConf.getString("reporting.s3.accessKey", null);
        String secretKey = envConf.getString("reporting.s3.accessSKey", null);
        String region = envConf.getString("reporting.s3.regionName", null);
        String bucket = envConf.getString("reporting.s3.bucketName", null);
        String bucketPath = envConf.getString("reporting.s3.bucketPath", null);
        String endpoint = envConf.getString("reporting.s3.endpoint", null);
        if (StringUtils.isAnyEmpty(accessKey, secretKey, region, bucket, bucketPath)) {
            return null;
        }
        return Platform.INSTANCE.createS3Client(new PlatformS3ClientConf(
                accessKey, secretKey, region, bucket, bucketPath, appContext, name, endpoint));
    }

    private static void gzip(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            IOUtils.copy(in, out);
        }
    }
}
