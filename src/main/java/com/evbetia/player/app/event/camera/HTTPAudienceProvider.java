package com.evbetia.player.app.event.camera;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.update.Http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.io.IOUtils;
import org.koin.java.KoinJavaComponent;

/**
 * base class for cameras which have remote API 
 */
public abstract class HTTPAudienceProvider implements Runnable{

	/**
	 * In milliseconds; applied to connecting only, and no read timeout is set here.
	 */
	private static final int CONNECTION_TIMEOUT = 3000;
	/**
	 * Resolved on the first getValue call, which happens only when an audience is reported.
	 */
	private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
	
	/**
	 * One poll of the camera. It does nothing when the external camera is off, and every failure
	 * is logged, never thrown.
	 */
	@Override
	public void run() {
		ILogger log = AppContext.getInstance().getLogger();
		InputStream is = null;
		HttpURLConnection conn = null;
		ICameraStatus cameraResponse = null;
		
		try {
			// if there's an external camera
			if (AppContext.getInstance().getSharedStore().isUseExternalCamera()){
				
				// get the url
				String urlStr = getCameraURL();
				URL camera = new URL(urlStr);
				
				// get connection to camera service 
				conn = Http.openConnection(camera);
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setInstanceFollowRedirects(true);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				
				// connect
				conn.connect();
				int responseCode = conn.getResponseCode();
				// Only 200 is parsed; any other code is logged and leaves cameraResponse null.
				if (responseCode == HttpURLConnection.HTTP_OK){
					// get input stream from camera service 
					is = conn.getInputStream();
					
					// parse the data
					cameraResponse = getParser().parse(is);
				} else {
					if (log.isDebug(this)){
						log.debug(this, "response code - " + responseCode);
					}
				}
				
				if (cameraResponse != null){
					// if there is audience in this data
					if (cameraResponse.hasAudience()){
						
						if(log.isDebug(this)){
							log.debug(this,cameraResponse.toString());
						}
						
						// generate a list of events out of them based on sex and age
						List<String> eventsData = generateEvents(cameraResponse);
						
						// send the list of events to the event handler
						eventsHandler.getValue().onEvent(eventsData);
						
					} else {
						
						if(log.isDebug(this)){
							log.debug(this, "no audience was seen by the camera");
						}
					}
				} else {
				
					if(log.isDebug(this)){
						log.debug(this, "no camera status");
					}
				}
			}
		} catch (MalformedURLException e) {
			log.error(this, "Cannot get camera result. Invalid URL", e);
		} catch (IOException e) {
			log.error(this, "Error reading camera result", e);
		} catch (IllegalStateException e) {
			log.error(this, "Error while parsing camera result", e);
		} catch (Throwable t) {
			// Catches everything else, including failures in the parser, event generation or
			// handler, so a poll never throws.
			log.error(this, "Error while parsing camera result", t);
		} finally {
			// Runs on every path; is stays null when no body was read, and closeQuietly accepts
			// that.
			IOUtils.closeQuietly(is);
			if (conn != null)
				conn.disconnect();
		}
	}
	public abstract String getCameraURL();
	public abstract List<String> generateEvents(ICameraStatus response);
	public abstract IAudienceRresultParser getParser();
}
