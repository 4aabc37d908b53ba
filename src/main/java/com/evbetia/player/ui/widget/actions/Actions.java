/*
 * Maps touch action names to enum constants, each constant holding its string name.
 */
package com.evbetia.player.ui.widget.actions;

public enum Actions {
    ACTION_CREATIVE("creative"),
    ACTION_SLIDESHOW_PREVIOUS("slideshowPrevious"),
    ACTION_SLIDESHOW_NEXT("slideshowNext"),
    ACTION_SLIDESHOW_PAUSE("slideshowPause"),
    ACTION_OPEN_WEB_PAGE("openWebpage"),
    ACTION_SEND_EVENT("sendEvent"),
    ACTION_OPEN_APPLICATION("openApplication"),
    ACTION_SEND_HTTP_REQUEST("httpRequest");

    private final String actionName;
    Actions(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Does a linear, case-sensitive search over all constants; an unknown or null name returns
     * null, so "slideshownext" gives null.
     */
    public static Actions getTouchWidgetActionByActionName(String actionName) {
        for(Actions action : Actions.values()) {
            if (action.getActionName().equals(actionName)) {
                return action;
            }
        }
        return null;
    }
}
