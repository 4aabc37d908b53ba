package com.evbetia.player.model.item;

import java.util.regex.Pattern;

/**
 * Web page shown over an item when it is touched (creative properties touch.*): its URL, how long
 * it stays without a touch, and the page URLs that close it and after what delay.
 */
public class WebPopupData {
    private final String webPagePopupUrl;
    private final Long dismissDelay;
    private final Pattern dismissUrlPattern;
    private final Long dismissUrlDelay;

    public WebPopupData(String webPagePopupUrl, Long dismissDelay, Pattern dismissUrlPattern, Long dismissUrlDelay) {
        this.webPagePopupUrl = webPagePopupUrl;
        this.dismissDelay = dismissDelay;
        this.dismissUrlPattern = dismissUrlPattern;
        this.dismissUrlDelay = dismissUrlDelay;
    }

    public String getWebPagePopupUrl() {
        return webPagePopupUrl;
    }

    public Long getDismissDelay() {
        return dismissDelay;
    }

    public Pattern getDismissUrlPattern() {
        return dismissUrlPattern;
    }

    public Long getDismissUrlDelay() {
        return dismissUrlDelay;
    }
}
