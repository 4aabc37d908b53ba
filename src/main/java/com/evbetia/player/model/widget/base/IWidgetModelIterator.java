package com.evbetia.player.model.widget.base;

/**
 * Steps through the items of a slideshow-like widget.
 */
public interface IWidgetModelIterator {
    int getCurrentIndex();

    WidgetModel<?> next();

    WidgetModel<?> previous();

    /**
     * Duration of the current item in milliseconds.
     */
    int currentDuration();

    boolean isLastItem();

    boolean hasNext();

    void resetIndex();

    /**
     * Moves to the item that plays at timeNtp in a daily cycle started at roundStartTime; returns
     * the item's finish time, or null when there is nothing to sync.
     */
    Long seekToSync(long roundStartTime, long timeNtp, boolean trace);

    boolean seekToIndex(int idx);
}
