/*
 * Each run logs in when no token is held, reads the links, and fetches only items whose barcode
 * points at a new item id. The token and lastItemByBarcode live on the instance, so the same
 * instance must be run again for skipping and token reuse to work.
 */
package com.evbetia.player.app.event.pricer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.pricer.model.ItemLink;
import com.evbetia.player.app.event.pricer.model.ItemResponse;
import com.evbetia.player.app.event.pricer.model.LoginResponse;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.Http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Pricer integration: each run reads the item links of the Pricer server at the configured host.
 * When the linked item of a barcode changes, the item is fetched, its fields are put into the remote
 * event properties and the "pricer" event is sent to the events handler.
 */
public class PricerProvider extends Loggable implements Runnable {

    /**
     * onItem stores the item's properties before sending this event, so handlers already see the
     * new values.
     */
    public static final String PRICER_EVENT = "pricer";

    private static final String LOGIN_PATH = "/api/public/auth/v1/login";
    private static final String LINKS_PATH = "/api/public/core/v1/labels/links";
    private static final String ITEM_PATH = "/api/public/core/v1/items/";
    /**
     * Milliseconds, used by open as both the connect and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 3000;

    private final IAppContext appContext;
    private final Gson gson = new Gson();
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    /**
     * Maps each barcode to the item id last published; links A→1 then A→1 fetch once, and a later
     * A→2 fetches again.
     */
    private final Map<String, String> lastItemByBarcode = new HashMap<>();
    /**
     * Bearer token; null makes the next run log in first. It is cleared on a 401 answer and on any
     * error thrown in run.
     */
    private String token;

    public PricerProvider(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        SharedStore sharedStore = appContext.getSharedStore();
        // Dropping a trailing slash keeps the paths, which start with "/", from giving "//";
        // "host/" becomes "host".
        String host = StringUtils.removeEnd(sharedStore.getPricerIntegrationHost(), "/");
        // A null or empty host means nothing is requested.
        if (StringUtils.isEmpty(host)) {
            return;
        }
        try {
            // login may give null; the links request then goes without Authorization, and a 401
            // keeps token null for the next run.
            if (token == null) {
                token = login(host, sharedStore.getBasicAuthLogin(), sharedStore.getBasicAuthPassword());
            }
            Type linksType = new TypeToken<List<ItemLink>>() {}.getType();
            // Null on a non-200 answer or an empty body.
            List<ItemLink> links = request(host + LINKS_PATH, linksType);
            if (links == null) {
                return;
            }
            for (ItemLink link : links) {
                // Skips links lacking a barcode or item id, and links whose item is already
                // published for that barcode.
                if (link.getBarcode() == null || link.getItemId() == null
                        || link.getItemId().equals(lastItemByBarcode.get(link.getBarcode()))) {
                    continue;
                }
                ItemResponse item = request(host + ITEM_PATH + link.getItemId(), ItemResponse.class);
                if (item != null) {
                    // Only a fetched item counts as handled; a failed fetch is tried again next run.
                    lastItemByBarcode.put(link.getBarcode(), link.getItemId());
                    onItem(link, item);
                }
            }
        } catch (Throwable t) {
            // Any failure forces a new login next run; items handled before it stay in
            // lastItemByBarcode.
            token = null;
            logError("PricerProvider - error reading " + host, t);
        }
    }

    /**
     * Item properties go in first, so barcode, itemId, itemName and price overwrite same-named
     * entries.
     */
    private void onItem(ItemLink link, ItemResponse item) {
        Map<String, Object> props = new HashMap<>();
        if (item.getProperties() != null) {
            props.putAll(item.getProperties());
        }
        props.put("barcode", link.getBarcode());
        props.put("itemId", item.getItemId());
        props.put("itemName", item.getItemName());
        props.put("price", item.getPrice());
        logInfo("PricerProvider - item: " + props);
        appContext.getRemoteEventPropertiesStore().onRemoteEventReceived(props);
        eventsHandler.getValue().onEvent(Collections.singletonList(PRICER_EVENT));
    }

    /**
     * Posts username and password as JSON and returns the answer's token, or null on a non-200
     * code or empty body; the connection is disconnected in every case.
     */
    private String login(String host, String user, String password) throws IOException {
        HttpURLConnection conn = open(host + LOGIN_PATH);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            Map<String, String> body = new HashMap<>();
            body.put("username", user);
            body.put("password", password);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logError("PricerProvider - login failed: " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                LoginResponse response = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), LoginResponse.class);
                return response != null ? response.getToken() : null;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * T is taken unchecked from the caller's Type, so a mismatch shows only where the result is
     * used.
     */
    private <T> T request(String url, Type type) throws IOException {
        HttpURLConnection conn = open(url);
        InputStream in = null;
        try {
            conn.setRequestMethod("GET");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            int code = conn.getResponseCode();
            // The current call still returns null below; only the next run logs in again.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                token = null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                logError("PricerProvider - " + url + " answered " + code);
                return null;
            }
            in = conn.getInputStream();
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } finally {
            // in stays null when the answer was not 200; closeQuietly accepts null.
            IOUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = Http.openConnection(new URL(url));
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);
        return conn;
    }
}
