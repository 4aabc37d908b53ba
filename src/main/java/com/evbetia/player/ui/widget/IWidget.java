package com.evbetia.player.ui.widget;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.IModelPresenter;

/**
 * A presenter of one widget model inside an item's layout.
 */
public interface IWidget<M extends ModelElement<?>> extends IModelPresenter<M> {

    /**
     * Applies the model's size and position to the view; without force only the first time.
     * Returns true when the layout was applied.
     */
    boolean updateLayout(boolean force);

    /**
     * How long the widget wants its item to stay on screen, in milliseconds; 0 for no wish.
     */
    long getAutoDuration();
}
