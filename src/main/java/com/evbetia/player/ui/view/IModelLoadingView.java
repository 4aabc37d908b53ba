package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

/**
 * Shows how far the downloads of a model have come.
 */
public interface IModelLoadingView extends IView {

    void setLoadingList(List<ModelLoadInfo> loadInfoList);
}
