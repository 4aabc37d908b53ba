/*
 * Handles the requests the HTTP server passes in, keyed by URI type. ADD, MINUS and RESET_COUNTER
 * change a counter kept as a decimal string in the app cache, then publish a go/stop/counter map
 * to the RemoteEventPropertiesStore. EVENT forwards event names to the EventsHandler, taken from
 * GET parameter values or from a JSON POST body that may also carry name/value data. GET_PROPS is
 * answered only for GET and reports screen property names. Each returned model has status OK or
 * BAD_REQUEST, and a null or unhandled type yields the error model.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.webserver.request.Event;
import com.evbetia.player.app.webserver.request.EventData;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class EvbetiaHTTPDManager implements IEvbetiaHTTPDManager {

    private static final String TAG = "EvbetiaHTTPDManager";

    /**
     * Cache key under which the counter is stored as a decimal string.
     */
    private static final String WEB_SER_SERVER_COUNTER_CACHE_KEY = "WEB_SER_SERVER_COUNTER_CACHE_KEY";

    private final IAppContext appContext;
    private final Gson gson;
    /**
     * Resolved through Koin on first use in the EVENT paths.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    public EvbetiaHTTPDManager(IAppContext appContext) {
        this.appContext = appContext;
        gson = Strings.GSON;
    }

    @Override
    public WebServerAnswerModel setGetMethodParams(Map<String, List<String>> params, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "GET uriType: " + uriType);
        AppContext.logger().info(TAG, "GET parameters: " + params);

        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    // The counter is changed first, so the published map reflects the new value;
                    // the map always has at least one entry, so publishing always happens and OK
                    // is returned.
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    return sendEventIfPossible(params);
                case GET_PROPS:
                    // Only GET handles GET_PROPS; a POST with that type falls through to the error
                    // model.
                    return getProps();
            }
        }

        AppContext.logger().error(TAG, "incorrect GET uriType");
        return getErrorModel();
    }

    @Override
    public WebServerAnswerModel setPostBody(String body, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "POST uriType: " + uriType);
        AppContext.logger().info(TAG, "POST body: " + body);

        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    // POST EVENT reads its event from the JSON body rather than from query
                    // parameters.
                    return sendEventDataIfPossible(body);
            }
        }

        AppContext.logger().error(TAG, "incorrect POST uriType");
        return getErrorModel();
    }

    @Override
    public void resetCounter() {
        resetCurrentCounter();
    }

    /******PRIVATE METHODS *********/
    private Map<String, Object> calculateSimpleCounter() {
        Map<String, Object> map = new HashMap<>();

        SharedStore sharedStore = appContext.getSharedStore();

        int counterLimit = sharedStore.getPrefWebServerCounter();
        String paramNameGo = sharedStore.getPrefWebServerCounterGoParam();
        String paramNameStop = sharedStore.getPrefWebServerCounterStopParam();
        String paramNameCounter = sharedStore.getPrefWebServerCounterParam();
        int currentCounter = getCurrentCounterFromCache();

        // Compares against the limit from preferences; with a limit of 5, a counter of 5 gives go
        // "", stop "true", counter "5", while 3 gives go "true", stop "". MINUS can drive the
        // counter below zero, which still counts as below the limit.
        if (currentCounter >= counterLimit) {
            map.put(paramNameGo, "");
            map.put(paramNameStop, "true");
        } else {
            map.put(paramNameGo, "true");
            map.put(paramNameStop, "");
        }
        map.put(paramNameCounter, String.valueOf(currentCounter));

        return map;
    }

    /**
     * The three writers are synchronized on this instance, so the read-modify-write in add and
     * minus cannot interleave between concurrent requests; calculateSimpleCounter reads without
     * the lock.
     */
    private synchronized void resetCurrentCounter() {
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(0));
    }


    private synchronized void addCurrentCounter() {
        int currentCounter = getCurrentCounterFromCache();
        ++currentCounter;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(currentCounter));
    }

    private synchronized void minusCurrentCounter() {
        int currentCounter = getCurrentCounterFromCache();
        --currentCounter;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(currentCounter));
    }

    /**
     * A missing or empty cached value counts as 0; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private int getCurrentCounterFromCache() {
        String value = appContext.getCacheManager().getCachedString(WEB_SER_SERVER_COUNTER_CACHE_KEY);
        int currentCounter = 0;
        if (!StringUtils.isEmpty(value)) {
            currentCounter = Integer.parseInt(value);
        }

        return currentCounter;
    }

    /**
     * A null or empty map is answered with the error model without touching the store.
     */
    private WebServerAnswerModel sendRemoteEventIfPossible(Map<String, Object> map) {
        if (map != null && !map.isEmpty()) {
            RemoteEventPropertiesStore store = appContext.getRemoteEventPropertiesStore();
            store.onRemoteEventReceived(map);
            return getResultModel();
        }
        return getErrorModel();
    }

    /**
     * Flattens the values of every parameter into one list and drops the parameter names, so
     * ?a=x&b=y becomes [x, y] in the map's iteration order; a parameter with several values
     * contributes all of them.
     */
    private WebServerAnswerModel sendEventIfPossible(Map<String, List<String>> params) {
        if (params != null && !params.isEmpty()) {
            List<String> keys = new ArrayList<>();
            for (List<String> values : params.values()) {
                keys.addAll(values);
            }

            eventsHandler.getValue().onEvent(keys);
            return getResultModel();
        }

        return getErrorModel();
    }

    private WebServerAnswerModel sendEventIfPossible(List<String> params) {
        if (params != null && !params.isEmpty()) {
            eventsHandler.getValue().onEvent(params);
            return getResultModel();
        }

        return getErrorModel();
    }

    /**
     * Malformed JSON, or JSON that parses to null, gives the error model. Event data is first
     * published as a name-to-value map, where a repeated name keeps its last value and the outcome
     * of that publish is ignored. The event name is forwarded as a one-element list, which is
     * never empty, so any body that parses to an Event object returns OK.
     */
    private WebServerAnswerModel sendEventDataIfPossible(String body) {
        if (!StringUtils.isEmpty(body)) {
            Event event;
            try {
                event = gson.fromJson(body, Event.class);
            } catch (JsonSyntaxException e) {
                return getErrorModel();
            }
            if (event == null) {
                return getErrorModel();
            }
            if(event.getEventData() != null) {
                Map<String, Object> eventDataParams = new HashMap<>();

                for (EventData eventData : event.getEventData()) {
                    eventDataParams.put(eventData.getName(), eventData.getValue());
                }

                sendRemoteEventIfPossible(eventDataParams);
            }

            return sendEventIfPossible(Collections.singletonList(event.getEventName()));
        }

        return getErrorModel();
    }

    /**
     * Only the first ValueTree with a non-empty child map is used: its child names are passed as a
     * JSON array under the key "params", and the content parameter name and key from SharedStore
     * are added beside it. If there are no trees, or none has children, the result is the error
     * model.
     */
    private WebServerAnswerModel getProps() {
        RemoteEventPropertiesStore propertiesStore = appContext.getRemoteEventPropertiesStore();
        SharedStore sharedStore = appContext.getSharedStore();
        List<ValueTree> params = propertiesStore.getScreenProperties();

        if (params != null && !params.isEmpty()) {
            for (ValueTree valueTree : params) {
                Map<String, ValueNode> childrens = valueTree.getChildren();
                if (childrens != null && !childrens.isEmpty()) {

                    Set<String> names = childrens.keySet();
                    JsonArray jsonArray = JsonPostConnectionHandler.createJsonArrayFromList(new ArrayList<>(names));
                    JsonObject object = JsonPostConnectionHandler.createJsonWithArray("params", jsonArray);
                    object.addProperty("contentParamsName", sharedStore.getContentParamsName());
                    object.addProperty("contentParamsKey", sharedStore.getContentParamsKey());
                    return getResultModel(object);
                }
            }
        }

        return getErrorModel();
    }

    /**
     * OK model whose result message is the OK status description.
     */
    private WebServerAnswerModel getResultModel() {
        WebServerAnswerModel model = new WebServerAnswerModel(NanoHTTPD.Response.Status.OK);
        model.convertResult();
        return model;
    }

    private WebServerAnswerModel getResultModel(JsonObject object) {
        WebServerAnswerModel model = new WebServerAnswerModel(NanoHTTPD.Response.Status.OK);
        model.convertResult(object);
        return model;

    }

    /**
     * BAD_REQUEST model whose error message is that status's description.
     */
    private WebServerAnswerModel getErrorModel() {
        WebServerAnswerModel model = new WebServerAnswerModel(NanoHTTPD.Response.Status.BAD_REQUEST);
        model.convertError();
        return model;
    }

}
