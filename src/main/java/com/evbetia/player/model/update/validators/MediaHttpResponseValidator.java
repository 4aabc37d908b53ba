/*
 * Guards media downloads by size and type. Before connecting, it reads a length saved under the
 * signature name by an earlier attempt and refuses if the cache directory has less free space.
 * After connecting, it requires a content-length header and checks it against the expected size if
 * one was given. It then saves that length for the next attempt, checks free space again, and
 * checks the content type against the file extension.
 */
package com.evbetia.player.model.update.validators;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.MediaType;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.io.FilenameUtils;

public class MediaHttpResponseValidator extends HttpResponseValidatorBase
{
    IAppContext appContext;
    IContentCacheManager cacheManager;

    Long dataSize;

    public MediaHttpResponseValidator(Long dataSize)
    {
        this.appContext = AppContext.getInstance();
        this.cacheManager = this.appContext.getCacheManager();
        // Null, zero and negative sizes all mean the size is not checked.
        if (dataSize != null && dataSize > 0)
            this.dataSize = dataSize;
        else
            this.dataSize = null;
    }

    @Override
    public void validateBeforeConnect(String cacheName, String signatureName) throws IOException
    {
        if (this.cacheManager.isCached(signatureName))
        {
            long cachedLength = 0;
            try
            {
                // A saved value that is not a number is deleted so it is not parsed again, and the
                // download then goes ahead.
                cachedLength = Long.parseLong(this.cacheManager.getCachedString(signatureName));
                if (this.cacheManager.getContentCacheDir().getFreeSpace()
                        < cachedLength)
                {
                    throw new IOException("not enough free space to download file " + cacheName
                            + "; file size is fetched from size cache: " + cachedLength);
                }
            }
            catch(NumberFormatException error)
            {
                this.cacheManager.remove(signatureName);
            }
        }
    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String signatureName) throws IOException
    {
        // getContentLength returns -1 when the length is unknown or too large for an int.
        final long mediaLength = connection.getContentLength();

        if (mediaLength == -1)
            throw new IOException("'content-length' header is not present for remote file " + cacheName);
        if (this.dataSize != null && mediaLength != this.dataSize)
            throw new IOException("content size is not equal to expected data size, "
                    + "fetched from playlist item info/media widget info: "
                    + mediaLength
                    + " != " + this.dataSize);

        // Saved before the space check, so if this attempt is refused for lack of space, the next
        // one can be refused before connecting.
        this.cacheManager.store(signatureName, Long.toString(mediaLength));
        if (mediaLength > this.cacheManager.getContentCacheDir().getFreeSpace())
            throw new IOException("not enough free space to download file " + cacheName);

        String ext = FilenameUtils.getExtension(cacheName);
        String expectedContentType = null;
        if (MediaType.isImageFileExtension(ext))
            expectedContentType = "image/";
        // Checked after images, so a video match overrides an image match; for a video extension
        // the header must start with video/.
        if (MediaType.isVideoFileExtension(ext))
            expectedContentType = "video/";

        if (expectedContentType != null)
        {
            validateContentType(connection, expectedContentType);
        }
        else
        {
            // Unknown extensions skip the type check and are only logged.
            AppContext.logger().debug(this, "cannot check content-type of " + cacheName
                    + ": the extension is unknown");
        }
    }
}
