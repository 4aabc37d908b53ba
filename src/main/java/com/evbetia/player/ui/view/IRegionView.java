package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.io.File;

/**
 * A view with a background.
 */
public interface IRegionView extends IView {

    /**
     * The platform's background object; hand it back to setBackground(Object) unchanged.
     */
    Object getBackground();

    void setBackground(Object background);

    void setBackground(IFillData fill, IStrokeData stroke);

    void setBackgroundColor(int color);

    void setRoundedBackgroundColor(int color, int radius);

    void setRoundedBackgroundColor(int colorFill, int radius, int strokeWidth, int colorStroke);

    void setBackgroundImage(File imagePath);
}
