/*
 * Base for download validators: all three hooks do nothing, so a subclass overrides only the ones
 * it needs and can use the shared content-type check.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

abstract public class HttpResponseValidatorBase implements IHttpResponseValidator
{
    /**
     * Passes when the header starts, ignoring case, with any of the given prefixes, so
     * Application/JSON; charset=utf-8 passes for application/json. A missing header, or an empty
     * prefix list, always fails with IOException.
     */
    public void validateContentType(HttpURLConnection connection, String... expected) throws IOException
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            throw new IOException("'content-type' header is not found");
        boolean ok = false;
        for (String e : expected)
        {
            if (contentType.toLowerCase().startsWith(e.toLowerCase()))
            {
                ok = true;
                break;
            }
        }
        if (!ok)
            throw new IOException("'content-type' header is incorrect: "
                    + contentType + " doesn't start with one of " + Arrays.toString(expected));
    }

    @Override
    public void validateBeforeConnect(String cacheName, String signatureName) throws IOException
    {

    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String signatureName)
            throws IOException
    {

    }

    @Override
    public void validateBeforeCommit(File downloadedFile) throws IOException
    {

    }
}
