/*
 * Maps each touch action's string name to an enum constant, for example "slideshowNext" to
 * ACTION_SLIDESHOW_NEXT.
 */
package com.evbetia.player.ui.widget.touch.data;

public enum TouchWidgetActions {

    ACTION_CREATIVE("creative"),
    ACTION_SLIDESHOW_PREVIOUS("slideshowPrevious"),
    ACTION_SLIDESHOW_NEXT("slideshowNext"),
    ACTION_SLIDESHOW_PAUSE("slideshowPause"),
    ACTION_OPEN_WEB_PAGE("openWebpage"),
    ACTION_SEND_EVENT("sendEvent"),
    ACTION_OPEN_APPLICATION("openApplication"),
    ACTION_SEND_HTTP_REQUEST("httpRequest");

    private final String actionName;

    TouchWidgetActions(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Scans the constants in declaration order with an exact, case-sensitive match; an unknown or
     * null name returns null, since equals(null) is false for every constant.
     */
    public static TouchWidgetActions getTouchWidgetActionByActionName(String actionName) {
        for (TouchWidgetActions val : TouchWidgetActions.values()) {
            if (val.getActionName().equals(actionName)) {
                return val;
            }
        }
        return null;
    }
}
