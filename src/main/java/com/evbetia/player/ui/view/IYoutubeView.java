package com.evbetia.player.ui.view;

public interface IYoutubeView extends IRegionView {

    interface YoutubeErrorListener {
        /**
         * A null message clears the error shown before.
         */
        void onShowError(String message);
    }

    String videoId();

    void setErrorListener(YoutubeErrorListener errorListener);

    void start();

    void stop();

    void destroy();

    boolean isOverlay();
}
