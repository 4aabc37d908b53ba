/*
 * Reports the HDMI output state taken from the application context as a status map with at most
 * one entry, under HDMI_STATE. init must be called before getStatusMap, which otherwise fails on
 * the null context.
 */
package com.evbetia.player.app.status.hdmi;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class HdmiStatus extends Loggable implements IStatus {
    public static final String HDMI_STATE = "hdmiState";

    /**
     * Application context.
     */
    IAppContext appContext;

    /**
     * Synchronization helper for threads.
     */
    public final Object statusSync = new Object();

    public HdmiStatus(){
        appContext = null;
    }

    public void init(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public Map<String, Object> getStatusMap() {
        Map<String, Object> status = new HashMap<>(3);
        synchronized (statusSync) {
            HdmiState hdmiState = appContext.getHdmiState();
            // When the context has no state, the map is returned empty rather than holding a null
            // value.
            if (hdmiState != null) {
                status.put(HDMI_STATE, hdmiState.getName());
            }
        }
        return status;
    }

    @Override
    public String getStatusName() {
        return "hdmiStatus";
    }
}
