/*
 * Extends the app context with Android handles: the application and UI Contexts, the most recent
 * and current player Activities, runtime properties, cache directories by type, and video loop and
 * transition modes. The default createMessageDisplay routes its messages to displayMessage with an
 * Android Context as the display target.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.content.Context;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface IAndroidAppContext extends IAppContext {
    AppRuntimeProperty getAppRuntimeProperties();
    Context getContext();
    Context getUiContext(Context context);
    Activity getRecentActivity();

    @NotNull
    default MessageDisplay<Context> createMessageDisplay(Context context, Object object) {
        // The message display reports through displayMessage, using the given context as the
        // target and the object as the item the message is about.
        return new MessageDisplay<>(getLogger(), this::displayMessage, context, object);
    }

    void displayMessage(Context context, String text, int color);

    Activity getCurrentPlayer();
    void setPlayerActivity(ViewerActivity activity);
    void setLoadContext(AppContextBase.LoadContext context);

    /**
     * Casts the context to the Android interface, so passing a non-Android IAppContext throws
     * ClassCastException; it returns the property store held by the runtime properties.
     */
    static IPropertyStore getRuntimeStore(IAppContext appContext) {
        return ((IAndroidAppContext)appContext).getAppRuntimeProperties().getPropertyStore();
    }

    IApplicationServices getApplicationServices();

    void enableDevice360();

    File getCacheDirectory(String type);


    VideoTransitionMode getVideoTransitionMode();
    VideoTransitionMode getVideoPresentationMode();

    void updateVideoLoopMode();
    void updateVideoTransitionMode();
    VideoLoopMode getVideoLoopMode();
}
