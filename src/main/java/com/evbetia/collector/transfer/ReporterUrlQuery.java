package com.evbetia.collector.transfer;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Template for Reporter URL with RID and security token
 */
public class ReporterUrlQuery {

    public static final String APP_KEY = "APP_KEY_PLACEHOLDER";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Adds RID and security token to the provided URL
     * @param rid reporter UID
     * @param baseUrl base URL
     */
    public static void toQueryString(final String rid, StringBuilder baseUrl) {
        baseUrl.append("rid=").append(rid);
        final String s = Double.toHexString(RANDOM.nextDouble());
        String md5 = DigestUtils.md5Hex(s + rid + APP_KEY);
        baseUrl.append("&tk=").append(md5).append("&s=").append(s);
    }

    /**
     * Validates reporter UID and security token
     * @param rid reporter UID
     * @param tk security token
     * @param s salt
     * @return true if passed validation
     */
    public static boolean vlidateRequest(final String rid, final String tk, final String s) {
        String md5 = DigestUtils.md5Hex(s + rid + APP_KEY);
        return MessageDigest.isEqual(tk.getBytes(StandardCharsets.UTF_8), md5.getBytes(StandardCharsets.UTF_8));
    }

}
