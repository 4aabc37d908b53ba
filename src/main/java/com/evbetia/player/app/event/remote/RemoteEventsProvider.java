/*
 * Runnable that fetches one remote event over HTTP GET and passes it on. The event's data goes to
 * RemoteEventPropertiesStore, and the event name goes to EventsHandler. The constructor captures
 * its settings from the user service and SharedStore, and setRemoteApiParams can override them
 * before run. run skips the request unless every required setting is present, and it logs failures
 * instead of throwing them.
 */
package com.evbetia.player.app.event.remote;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.remote.dto.RemoteEventDto;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class RemoteEventsProvider implements Runnable {

    /**
     * Resolved through Koin only when run calls getValue on a 200 response.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    private final Gson gson = new Gson();
    private static final int CONNECTION_TIMEOUT = 3000;

    private String remoteApiUrl;
    private String companyKey;
    private String remoteEventType;
    private String screenKey;
    private String remoteApiKey;
    private boolean isRemoteIntegrationEnabled;
    private RemoteEventPropertiesStore eventPropsStore;

    /**
     * Takes a snapshot of the settings; run does not re-read them. With no signed-in user,
     * companyKey is null, so run only logs the missing parameters.
     */
    public RemoteEventsProvider(String remoteEventType) {
        this.remoteEventType = remoteEventType;
        IDependenciesProvider diProvider = AppContext.getInstance();
        User user = diProvider.getUserService().getUser();
        companyKey = user != null ? user.companyKey : null;
        SharedStore sharedStore = diProvider.getSharedStore();
        screenKey = sharedStore.getScreenKey();
        isRemoteIntegrationEnabled = sharedStore.isPrefUseRemoteEventsIntegration();
        remoteApiUrl = sharedStore.getPrefRemoteEventsApiUrl();
        remoteApiKey = sharedStore.getPrefRemoteEventsApiKey();
        eventPropsStore = diProvider.getRemoteEventPropertiesStore();
    }

    /**
     * Overrides every setting except screenKey; it affects only a run that starts afterwards.
     */
    public void setRemoteApiParams(String remoteEventType, String companyKey, boolean isRemoteIntegrationEnabled, String remoteApiUrl, String remoteApiKey) {
        this.remoteEventType = remoteEventType;
        this.companyKey = companyKey;
        this.isRemoteIntegrationEnabled = isRemoteIntegrationEnabled;
        this.remoteApiUrl = remoteApiUrl;
        this.remoteApiKey = remoteApiKey;
    }

    @Override
    public void run() {
        AppContext.getInstance().getLogger().info(this, "RemoteEventsProvider - run");
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            // All five must be set; a null or empty one means no connection is opened.
            if (isRemoteIntegrationEnabled && !StringUtils.isEmpty(remoteApiUrl) && !StringUtils.isEmpty(remoteApiKey) && !StringUtils.isEmpty(companyKey) && !StringUtils.isEmpty(remoteEventType)) {
                String requestUrl = addParametersToUrl(remoteApiUrl);
                AppContext.getInstance().getLogger().info(this, "RemoteEventsProvider -  url: '" + requestUrl + "'");

                URL url = new URL(requestUrl);
                connection = Http.openConnection(url);

                setupConnection(connection);

                // Opens the connection explicitly; getResponseCode on the next line reads the
                // reply status.
                connection.connect();

                int responseCode = connection.getResponseCode();
                AppContext.getInstance().getLogger().info(this, "RemoteEventsProvider - responce code: '" + responseCode + "'");
                // Only status 200 is handled as success; any other code, 2xx included, goes to the
                // else branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();

                    InputStreamReader inputStreamReader = new InputStreamReader(is);
                    // An empty body makes fromJson return null, so the next getData call throws,
                    // and the Throwable catch logs that.
                    RemoteEventDto remoteEventDto = gson.fromJson(inputStreamReader, RemoteEventDto.class);

                    // The event data is stored before the event is dispatched, so handlers run
                    // after the store has the new data.
                    eventPropsStore.onRemoteEventReceived(remoteEventDto.getData().getEventData());

                    List<String> eventTypes = new ArrayList<>();
                    eventTypes.add(remoteEventDto.getData().getEvent());

                    eventsHandler.getValue().onEvent(eventTypes);

                    AppContext.getInstance().getLogger().info(this, "RemoteEventsProvider - success - events: '" + remoteEventDto + "'");

                    inputStreamReader.close();
                } else {
                    // The error body is read only when debug logging is on; otherwise a non-200
                    // reply leaves no log beyond the status line above.
                    if (AppContext.getInstance().getLogger().isDebug(this)) {
                        InputStreamReader inputStreamReader = new InputStreamReader(connection.getErrorStream());
                        BufferedReader br = new BufferedReader(inputStreamReader);
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        br.close();

                        AppContext.getInstance().getLogger().debug(this, "response code: " + responseCode);
                        AppContext.getInstance().getLogger().debug(this, "response object: " + response.toString());
                    }
                }
            } else {
                // For the four string settings this logs whether each is empty (true means
                // missing), not its value.
                AppContext.getInstance().getLogger().error(this, "Integration params are missing - isRemoteIntegrationEnabled: " + isRemoteIntegrationEnabled +
                        ", remoteApiUrl: " + StringUtils.isEmpty(remoteApiUrl) +
                        ", remoteApiKey: " + StringUtils.isEmpty(remoteApiKey) +
                        ", companyKey: " + StringUtils.isEmpty(companyKey) +
                        ", remoteEventType: " + StringUtils.isEmpty(remoteEventType));
            }
        } catch (MalformedURLException e) {
            AppContext.getInstance().getLogger().error(this, "Cannot get custom events. Invalid URL", e);
        } catch (IOException e) {
            AppContext.getInstance().getLogger().error(this, "Error reading custom events", e);
        } catch (Throwable t) {
            AppContext.getInstance().getLogger().error(this, "Error while parsing custom events", t);
        } finally {
            // Runs on every path; closeQuietly tolerates a null stream when the request never
            // reached the body.
            IOUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GET with no request body. Redirects are followed, and the API key travels in the Api-Key
     * header rather than the URL.
     */
    private void setupConnection(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.setInstanceFollowRedirects(true);
        // Bounds the connect phase and each read, at 3000 ms.
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.setRequestProperty("Api-Key", remoteApiKey);
    }


    /**
     * Example: type "promo", company "c1", screen "s1" on a base URL with no "?" gives base +
     * "?code=promo&company_key=c1&screen_key=s1".
     */
    private String addParametersToUrl(String url) {
        String metaData = "code=" + remoteEventType +
                "&company_key=" + companyKey +
                "&screen_key=" + screenKey;

        String delimeter = getParameterStartingDelimiter(url);
        url += delimeter + metaData;
        return url;
    }

    /**
     * Returns "&" when remoteApiUrl already has a query string, otherwise "?"; run passes that
     * same string as the argument.
     */
    private String getParameterStartingDelimiter(String oryginalUrl) {
        return remoteApiUrl.contains("?") ? "&" : "?";
    }
}
