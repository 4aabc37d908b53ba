package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Listener told of an update on the dispatching thread first; the UI run follows only when
 * onBeforeUpdate returns true (or another listener asks for it).
 */
public interface IAsyncModelListener<Model extends ModelElement<?>> extends IModelListener<Model> {
    boolean onBeforeUpdate(ModelUpdateInfo<? extends Model> update);
}
