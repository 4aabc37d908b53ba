/*
 * Builds the three render views on the Android context of a bridged view. The GL view gets its own
 * error reaction: when notifications are on in the shared store, it shows the default toast. If
 * the context view is a container, it also adds a text view holding the same red message.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

public class RenderViewFactory {
    public final IView contextView;
    public final Context context;

    public RenderViewFactory(IView contextView) {
        this.contextView = contextView;
        // The cast requires contextView to be a ViewBridge; any other IView throws
        // ClassCastException here.
        this.context = ((ViewBridge) contextView).getContext();
    }

    public SurfaceRenderView createSurfaceView(ICanvasRenderer renderer) {
        return new SurfaceRenderView(context, renderer);
    }

    public TextureRenderView createTextureView(ICanvasRenderer renderer) {
        return new TextureRenderView(context, renderer);

    }

    public GLRenderView createGLView(IGlRenderer renderer) {
        return new GLRenderView(context, renderer) {
            @Override
            public void onRenderError(CharSequence message, String errorIn, Throwable ex) {
                // With notifications off, render errors are only logged by handleError and nothing
                // is shown.
                if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
                    super.onRenderError(message, errorIn, ex);
                    if (contextView instanceof IContainerView) {
                        final ITextView popup = Platform.UI.createUITextView(contextView);
                        popup.setContent(message);
                        ((IContainerView) contextView).addView(popup);
                    }
                }
            }
        };
    }
}
