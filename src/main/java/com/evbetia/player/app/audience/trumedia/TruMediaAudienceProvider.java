/*
 * Polls a camera over HTTP once per task run, parses the reply into camera counts and copies them
 * into the shared audience status. The status must be set through setAudienceStatus before the
 * task executes, since doInBackground writes into it. Failed requests, non-OK responses and parse
 * errors leave the shared status untouched.
 */
package com.evbetia.player.app.audience.trumedia;

import android.os.AsyncTask;

import com.evbetia.player.app.audience.AudienceStatus;
import com.evbetia.player.app.audience.IAudienceProvider;
import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.app.log.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jcodec.common.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

public class TruMediaAudienceProvider extends AsyncTask<Void, Void, Void> implements IAudienceProvider {
    /**
     * Overwritten with the configured camera address at the start of every run; because it is
     * static, all instances share it.
     */
    private static String cameraIP = "192.168.2.210";

    private AudienceStatus audienceStatus;

    @Override
    protected Void doInBackground(Void... params) {
        cameraIP = ConfManager.getInstance().getSharedStore().getExternalCameraIP();
        String cameraQueryUrl = "http://" + cameraIP + "/promStatus.cgi?camIndex=0";

        TruMediaCameraStatus cameraStatus = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        ILogger logger = ConfManager.getInstance().getLogger();

        try {
            connection = (HttpURLConnection) new URL(cameraQueryUrl).openConnection();

            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(3000); //set timeout to 3 seconds
            connection.connect();

            // Any other status code skips parsing, which leaves cameraStatus null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                TruMediaParser parser = new TruMediaParser();
                cameraStatus = parser.parse(in);
            }
        } catch (MalformedURLException e) {
            logger.error(this, "Cannot get camera result. Invalid URL", e);
        } catch (IOException e) {
            logger.error(this, "Error reading camera result", e);
        } catch (XmlPullParserException e) {
            logger.error(this, "Error while parsing camera result", e);
        } finally {
            // Releases the stream and the connection whether or not the request succeeded.
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Only a parsed result reaches the shared status, so its lastUpdated keeps the time of the
        // last successful poll.
        if (cameraStatus != null) {
            audienceStatus.update(cameraStatus);
        }

        return null;
    }

    @Override
    public void setAudienceStatus(AudienceStatus audienceStatus) {
        this.audienceStatus = audienceStatus;
    }
}
