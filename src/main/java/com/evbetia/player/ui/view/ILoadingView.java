package com.evbetia.player.ui.view;

public interface ILoadingView extends IView {
    
    /**
     * Reports progress for name as the loaded amount out of total.
     */
    void setProgress(String name, long total, long loaded);

}
