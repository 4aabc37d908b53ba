/*
 * Validates a JSON download in two steps. After connecting, the response must have a JSON or text
 * content type. Before commit, the file is read with Jackson's streaming parser to check that the
 * root is an object and, when requiredElement is set, that the root has a field of that name.
 * Parse errors become InvalidResponseException; other I/O errors pass through unchanged.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class JsonHttpResponseValidator extends HttpResponseValidatorBase
{
    /**
     * Not static, so each validator makes its own factory.
     */
    JsonFactory JSON_FACTORY = new JsonFactory();
    final String requiredElement;

    public JsonHttpResponseValidator(String requiredElement)
    {
        this.requiredElement = requiredElement;
    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String signatureName) throws IOException
    {
        validateContentType(connection, "application/json", "application/text");
    }

    @Override
    public void validateBeforeCommit(File downloadedFile) throws IOException
    {
        JsonParser jp = null;
        try
        {
            jp = JSON_FACTORY.createParser(downloadedFile);
            final JsonToken root = jp.nextToken();
            // The root is always required to be an object.
            if (root != JsonToken.START_OBJECT)
                throw new InvalidResponseException("JSON root element must be JSON object");
            boolean hasRequiredElement = false;
            // Each pass reads a field name, or the root's closing brace, and the next call moves
            // onto that field's value, where getCurrentName still reports the field name.
            // skipChildren then jumps over a nested object or array, so only top-level names are
            // checked. For {"items":[1,2],"n":3} with requiredElement items, the first pass
            // matches.
            while((jp.nextToken()) != JsonToken.END_OBJECT)
            {
                if (jp.nextToken() == JsonToken.END_ARRAY)
                    break;
                if (requiredElement != null && jp.getCurrentName().equals(requiredElement))
                    hasRequiredElement = true;
                jp.skipChildren();
            }
            // A null requiredElement accepts any root object.
            if (requiredElement != null && !hasRequiredElement)
            {
                throw new InvalidResponseException("JSON root element " + requiredElement
                        + " not found in " + downloadedFile);
            }
        } catch (JsonParseException error)
        {
            throw new InvalidResponseException("JSON validation failed", error);
        } finally
        {
            // Closes the parser, and with it the file it opened, on success and on failure alike.
            if (jp != null) jp.close();
        }
    }
}
