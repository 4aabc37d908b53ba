package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.webserver.HTTPDUriType;
import com.evbetia.player.app.webserver.request.Event;
import com.evbetia.player.app.webserver.request.EventData;
import com.evbetia.player.util.CollectionsUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Gson-mapped description of an event sent over http to one or more players; only fields marked
 * with Expose are mapped.
 */
public class TouchSendEventModel {

    /**
     * Player IP, to whom send touch event request
     */
    @Expose
    @SerializedName("playerIp")
    private String playerIp;

    /**
     * Player IPs, to whom send touch event request
     */
    @Expose
    @SerializedName("playerIps")
    private List<String> playerIps;

    /**
     * Player port, to whom send touch event request
     */
    @Expose
    @SerializedName("playerPort")
    private String playerPort;

    /**
     * Name of event, which will be sent to the player via http
     */
    @Expose
    @SerializedName("eventName")
    private String eventName;

    /**
     * Data for event, which will be sent to the player via http
     */
    @Expose
    @SerializedName("eventData")
    private List<EventData> eventData;

    public String getPlayerIp() {
        return playerIp;
    }

    public List<String> getPlayerIps() {
        return playerIps;
    }

    public String getPlayerPort() {
        return playerPort;
    }

    public String getEventName() {
        return eventName;
    }

    public List<EventData> getEventData() {
        return eventData;
    }

    // event url of the first player ip
    public String getPlayerFullUrl() {
        // Uses only the first ip and checks just the list, so a missing port gives "host:null"
        // plus the event uri; with playerIps ["a", "b"] the url targets "a".
        if (CollectionsUtil.isEmpty(playerIps)) return null;
        else return "http://" + playerIps.get(0) + ":" + playerPort + HTTPDUriType.EVENT.getUri();

    }

    public String getPlayerFullUrl(String ip) {
        // Null when either the ip or the port is empty; with ip "a" and port "8080" the result is
        // "http://a:8080" followed by the event uri (the player's local web server).
        if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(playerPort)) return null;
        else return "http://" + ip + ":" + playerPort + HTTPDUriType.EVENT.getUri();

    }

    /**
     * Only the name and data go into the request body; the ips and port stay out of it.
     */
    public Event getEventDataRequestModel() {
        Event event = new Event();
        event.setEventData(eventData);
        event.setEventName(eventName);
        return event;
    }
}
