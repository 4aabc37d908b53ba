package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks a download at its three stages; a check fails by throwing.
 */
public interface IHttpResponseValidator {
    /**
     * @param cacheName     cache name of the download
     * @param signatureName cache name of its size signature
     */
    void validateBeforeConnect(String cacheName, String signatureName) throws IOException;

    void validateAfterConnect(HttpURLConnection connection, String cacheName, String signatureName) throws IOException;

    /**
     * Called with the complete downloaded file before it replaces the cached one.
     */
    void validateBeforeCommit(File downloadedFile) throws IOException;
}
