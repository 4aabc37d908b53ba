/*
 * Turns a thermometer reading into an OK or HIGH event and forwards it. onThermometerEvent joins
 * the incoming parts and takes the number after the first ";". It compares that number with
 * thresholds from SharedStore, hands the raw reading to RemoteEventPropertiesStore and passes the
 * status to the injected EventsHandler. After each accepted reading the shared
 * isThermometerEventEnabled flag is cleared, and a one-shot timer sets it again after the
 * configured pause, so readings arriving in between are dropped.
 */
package com.evbetia.player.app.event.thermometer;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class ThermometerEventsHandler extends Loggable {

    public static final String DEFAULT_SEPARATOR_SYMBOL = ";";

    private static ThermometerEventsHandler instance;

    public static ThermometerEventsHandler getInstance() {
        if (instance == null) {
            instance = new ThermometerEventsHandler();
        }
        return instance;
    }

    /**
     * Volatile because the pause timer thread sets it back to true while event calls read it.
     */
    private volatile boolean isThermometerEventEnabled = true;
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);


    /**
     * Returns false when no usable text follows the separator. For example ["temp", ";36.8"] joins
     * to "temp;36.8", the separator sits at index 4 and "36.8" is parsed, while ";36.8" (separator
     * at index 0) and "a;5" (one character after it) are rejected. Once past that check it returns
     * true, even if parsing fails or the reading is ignored.
     */
    public boolean onThermometerEvent(List<String> eventTypes) {
        logInfo("EventsHandler onThermometerEvent eventTypes: " + eventTypes);

        String fullParam = StringUtils.join(eventTypes, "");
        String currentTempStr = null;
        float currentTemp;
        int separatorIndex = fullParam.indexOf(DEFAULT_SEPARATOR_SYMBOL);

        if (separatorIndex > 0) {
            currentTempStr = fullParam.substring(separatorIndex + 1);
        }

        if (StringUtils.isEmpty(currentTempStr) || currentTempStr.length() < 2) {
            logInfo("EventsHandler onThermometerEvent invalid param no ;" + eventTypes);
            return false;
        }

        try {
            currentTemp = Float.parseFloat(currentTempStr);
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            RemoteEventPropertiesStore remoteEventPropertiesStore =
                    AppContext.getInstance().getRemoteEventPropertiesStore();

            float feverThreshold = sharedStore.getPrefThermometerEventsFeverThreshold();
            float readingThreshold = sharedStore.getPrefThermometerEventsReadingThreshold();
            int pause = sharedStore.getPrefThermometerEventsPause();
            String temperatureStatus;

            if (isThermometerEventEnabled) {

                // The pause starts only for a reading that is accepted, not for one below the
                // reading threshold.

                if (currentTemp >= readingThreshold) {
                    updateThermometerEventEnabledState(pause);

                    //pass the reading to the remote event property store
                    HashMap<String, Object> eventData = new HashMap<>();
                    // The reading is passed on as the original string, not the parsed float.
                    eventData.put("value", currentTempStr);
                    remoteEventPropertiesStore.onRemoteEventReceived(eventData);

                    List<String> eventTypesList = new ArrayList<>();
                    // With reading threshold 35 and fever threshold 37.5, a reading of 36.8 is OK,
                    // 37.5 or 38.1 is HIGH, and 34 never reaches here.
                    if (currentTemp >= readingThreshold && currentTemp < feverThreshold) {
                        temperatureStatus = ThermometerEventsType.OK.getEventName();
                    } else {
                        temperatureStatus = ThermometerEventsType.HIGH.getEventName();
                    }
                    logInfo("EventsHandler onThermometerEvent threshold check: reading: " +
                            "" + readingThreshold + " >= current temp: " + currentTemp + " < fever: "
                            + feverThreshold);
                    logInfo("EventsHandler onThermometerEvent degrees: " + temperatureStatus);
                    eventTypesList.add(temperatureStatus);
                    this.eventsHandler.getValue().onEvent(eventTypesList);
                }
            } else {
                logInfo("EventsHandler on pause, need to wait");
            }
        } catch (Exception ex) {
            logError("EventsHandler onThermometerEvent error parsing event", ex);
        }
        return true;
    }


    /**
     * Only acts while enabled, so a pause already running is not restarted or extended. A new
     * single-thread executor is created for each pause, and the flag returns after pause seconds,
     * or as soon as the task runs for zero.
     */
    private void updateThermometerEventEnabledState(int pause) {
        if (isThermometerEventEnabled) {
            logInfo("EventsHandler set on pause!");
            isThermometerEventEnabled = false;
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    isThermometerEventEnabled = true;
                }
            }, pause, TimeUnit.SECONDS);
            //the delayed task still runs; the thread ends afterwards
            scheduledExecutorService.shutdown();
        }
    }

}
