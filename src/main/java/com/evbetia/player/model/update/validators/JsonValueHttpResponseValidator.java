/*
 * Validates a JSON download like the plain JSON validator, and also looks for an expected value.
 * The value is either in a top-level attribute or, in the pair form, in a named field of a named
 * child object of the root. Before commit, a single pass over the root's top-level fields records
 * whether requiredElement appears and whether any matching attribute holds the expected text. A
 * missing element fails, but a value mismatch fails only if a non-empty value was seen, so an
 * absent or empty attribute passes. Parse errors become InvalidResponseException.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evbetia.player.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class JsonValueHttpResponseValidator extends HttpResponseValidatorBase
{
    static final JsonFactory JSON_FACTORY = new JsonFactory();

    final boolean retryOnAtrributeMismatch = true;
    final boolean allowEmptyValue = true;

    final String requiredAttributeValue;
    final String requiredElement;
    final Pair<String, String> requiredAttributeChild;
    final String requiredAttribute;

    /**
     * Pair form: first names the child object of the root and second the field inside it;
     * requiredAttribute stays null, so only the child is checked.
     */
    public JsonValueHttpResponseValidator(String requiredElement, Pair<String, String> requiredAttributeChild,
            String expectedValue)
    {
        this.requiredElement = requiredElement;
        this.requiredAttribute = null;
        this.requiredAttributeValue = expectedValue;
        this.requiredAttributeChild = requiredAttributeChild;
    }

    /**
     * Flat form: the attribute is a top-level field of the root.
     */
    public JsonValueHttpResponseValidator(String requiredElement, String requiredAttribute,
            String expectedValue)
    {
        this.requiredElement = requiredElement;
        this.requiredAttribute = requiredAttribute;
        this.requiredAttributeValue = expectedValue;
        this.requiredAttributeChild = null;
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
            // Without requiredElement the root does not need to be an object.
            if (requiredElement != null && root != JsonToken.START_OBJECT)
                throw new IOException("JSON root element must be JSON object");
            boolean ok = false;
            boolean hasRequiredElement = false;
            String attributeValue = null;
            // Each pass reads a field name and then moves onto its value, where getCurrentName
            // still gives that field name.
            while((jp.nextToken()) != JsonToken.END_OBJECT)
            {
                if (jp.nextToken() == JsonToken.END_ARRAY)
                    break;
                if (requiredElement != null && jp.getCurrentName().equals(requiredElement))
                    hasRequiredElement = true;
                // attributeValue keeps the last value seen for the attribute, for use in the mismatch
                // message.
                if (this.requiredAttribute != null && jp.getCurrentName().equals(this.requiredAttribute)) {
                    // getText gives the value as text, so a number 3 compares as "3". One match
                    // sets ok for good, even if a later field with the same name differs.
                    attributeValue = jp.getText();
                    if (ObjectUtils.equals(requiredAttributeValue, attributeValue))
                        ok = true;
                }
                else if (requiredAttributeChild != null && jp.getCurrentName().equals(requiredAttributeChild.first)
                        && jp.getCurrentToken() == JsonToken.START_OBJECT)
                {
                    // Walks the child object token by token. Each token whose name is the wanted
                    // field has its text compared, and skipChildren passes over nested values so
                    // only the child's own fields count.
                    while((jp.nextToken()) != JsonToken.END_OBJECT)
                    {
                        if (jp.getCurrentName().equals(requiredAttributeChild.second))
                        {
                            attributeValue = jp.getText();
                            if (ObjectUtils.equals(requiredAttributeValue, attributeValue))
                                ok = true;
                        }
                        jp.skipChildren();
                    }
                }
                // Skips the value's nested content; after the child loop the parser sits on the
                // child's closing brace, where this does nothing.
                jp.skipChildren();
            }
            if (requiredElement != null && !hasRequiredElement)
            {
                throw new InvalidResponseException("JSON root element " + requiredElement
                        + " not found in " + downloadedFile);
            }
            String attributeName = this.requiredAttribute;
            // Checked only when some attribute was asked for; with neither form set, the value
            // check is skipped.
            if ((attributeName != null || this.requiredAttributeChild != null) && !ok)
            {
                // For a pair of meta and version, the message names meta.version.
                if (attributeName == null)
                    attributeName = this.requiredAttributeChild.first + "." + this.requiredAttributeChild.second;
                // An absent or empty attribute is accepted; only a real mismatch throws, and that
                // exception is built with an extra true argument.
                if (!StringUtils.isEmpty(attributeValue))
                {
                    throw new InvalidResponseException("JSON attribute " + attributeName + "="
                            + requiredAttributeValue + " does not match " + attributeValue + " in " + downloadedFile, true);
                }
            }
        } catch (JsonParseException error)
        {
            throw new InvalidResponseException("JSON validation failed", error);
        } finally
        {
            if (jp != null) jp.close();
        }
    }
}
