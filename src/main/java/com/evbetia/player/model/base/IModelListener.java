package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Receives the updates a model dispatches; called on the UI thread.
 */
public interface IModelListener<Model extends ModelElement<?>> {
    void onUpdate(ModelUpdateInfo<? extends Model> update);
}
