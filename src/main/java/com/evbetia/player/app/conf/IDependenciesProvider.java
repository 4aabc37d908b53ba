/*
 * Gives one place to reach the player's shared stores, logger, configuration, services, API
 * client, status, executor and managers. Every member but one is a getter; createAppContentService
 * is named as a creator.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.update.IThreadManager;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The player's shared services and stores.
 */
public interface IDependenciesProvider {
    SharedStore getSharedStore();

    ILogger getLogger();

    IEnvConf getEnvConf();

    IPlayerInfo getPlayerInfo();

    File getStorageDirectory();

    UserService getUserService();

    /**
     * The only member named create rather than get, and nothing in the interface says whether each
     * call gives a new service.
     */
    AppContentService createAppContentService();

    IAccessService getAccessService();

    IContentCacheManager getCacheManager();

    IMediaProcessor getMediaPreprocessor();

    IPlayerApiServiceClient getPlayerApi();

    PlayerStatus getPlayerStatus();

    /**
     * Runtime store of the player process.
     */
    IPropertyStore getPlayerStore();

    IPropertyStore getUserProfileProperties();

    RemoteEventPropertiesStore getRemoteEventPropertiesStore();

    /**
     * Being a ScheduledExecutorService, it takes tasks to run after a delay or repeatedly at a
     * fixed rate or delay.
     */
    ScheduledExecutorService getRemoteEventsExecutor();

    IReportManager getReportManager();

    IThreadManager getUpdateManager();
}
