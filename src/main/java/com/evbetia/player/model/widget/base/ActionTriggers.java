package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson-mapped actions a widget runs on its own events.
 */
public class ActionTriggers {
    /**
     * Run when the widget finishes playing.
     */
    @Expose
    public List<ActionData> onFinish;
}
