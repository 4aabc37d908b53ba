package com.evbetia.player.ui.view;

public interface ILoadingView extends IView {
    
    /**
     * Reports progress for url as the loaded amount out of total.
     */
    void setProgress(String url, long loaded, long total);

}
