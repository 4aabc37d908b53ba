/*
 * An update handler that loads nothing itself, because performUpdate is empty. The base class's
 * recurrent update machinery is used only while enableUpdateSupport is true; otherwise activation
 * and deactivation just mark the update inactive. It reports itself as completely loaded, with no
 * failed downloads to retry.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple update handler able to notify about registered updates (all children, single children).
 *
 * @param <Model>
 */
public class NotifyUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> implements IUpdateHandler<Model> {

    /**
     * Volatile, because it can be switched while update threads read it.
     */
    private volatile boolean enableUpdateSupport = false;

    public NotifyUpdateHandler(Model model) {
        this(model, null);
    }

    public NotifyUpdateHandler(Model model, boolean loadComplete) {
        this(model, null);
        this.setLoadComplete(loadComplete);
    }

    public NotifyUpdateHandler(Model model, String cacheName, boolean enableUpdateSupport) {
        this(model, cacheName);
        this.enableUpdateSupport = enableUpdateSupport;
    }

    public NotifyUpdateHandler(Model model, String cacheName, boolean enableUpdateSupport, boolean loadComplete) {
        this(model, cacheName);
        this.enableUpdateSupport = enableUpdateSupport;
        this.setLoadComplete(loadComplete);
    }

    /**
     * Every other constructor chains here, which sets load-complete to true and support to false,
     * and then overrides those values when asked.
     */
    public NotifyUpdateHandler(Model model, String cacheName) {
        super(model, cacheName);
        this.setLoadComplete(true);
        this.enableUpdateSupport = false;
    }

    @Override
    public void activateUpdate() {
        if (enableUpdateSupport) {
            super.activateUpdate();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (enableUpdateSupport) {
            super.activateUpdateIfExpired();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void deactivateUpdate() {
        if (enableUpdateSupport) {
            super.deactivateUpdate();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void runUpdate() {
        if (enableUpdateSupport) {
            super.runUpdate();
        }
    }

    @Override
    public void performUpdate() {

    }

    @Override
    public String getItemInfo() {
        return "Notification";
    }

    @Override
    public void markAccessed() {
        // Skipped when the cache name is null, empty or only whitespace.
        if (StringUtils.isNoneBlank(getCacheName())) {
            AppContext.getInstance().getCacheManager().setAccessTimestamp(getCacheName());
        }
    }

    public void enableUpdateSupport(boolean enableUpdateSupport) {
        this.enableUpdateSupport = enableUpdateSupport;
        if (!enableUpdateSupport) {
            // Because the flag is already false, deactivateUpdate takes its else branch and only
            // calls setUpdateActive(false).
            deactivateUpdate();
        }
    }

    @Override
    public void resetFailedDownloads() {
    }

    @Override
    public boolean retryFailedDownloads() {
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return true;
    }
}
