package com.evbetia.player.ui.view;

public interface IImageView extends IView {

    void setKeepAspectRatio(boolean keepAspectRatio);

    void setScaleType(ScaleAlignment scaleType);

    void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY);

    void setAdjustmentType(AdjustmentType adjustmentType);

    /**
     * The size the image was asked to load at.
     */
    double getOriginalWidth();

    double getOriginalHeight();

    void destroy();
}
