/*
 * Factory for platform views and UI effects used by the player, returning platform-neutral view
 * interfaces so callers build screens without platform types. Most view factories take the root
 * view the new view belongs to. Slideshow backgrounds come back as opaque objects that are later
 * handed to destroyBackground. Transitions, animations, on-screen notifications and launching
 * another application by package name are also routed through this interface.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

import java.io.File;
import java.util.List;

public interface IPlatformUI {

    Rect getFullScreenPixelRect(IView rootView);
    /**
     * Returns an opaque handle built from the fill data for the given rectangle, with scaleX and
     * scaleY passed along; the caller keeps it and releases it through destroyBackground.
     */
    Object createSlideshowItemBackground(IView rootView,
                                         float x, float y, float width,
                                         float height,
                                         IFillData fillData, IView sourceView,
                                         float scaleX, float scaleY);
    /**
     * Takes the handle produced by createSlideshowItemBackground; its type is known only to the
     * platform implementation.
     */
    void destroyBackground(Object background);

    ITextView createTextDisplay(IView rootView, ITextView.TextViewOptions textViewOptions);
    ITextView createUITextView(IView rootView);
    IBoxView createHBox(IView rootView);
    IBoxView createVBox(IView rootView);

    /**
     * Unlike the other view factories, this one receives the container that holds the capture view
     * rather than the root view.
     */
    InputCaptureView createVideoCaptureView(IContainerView holderView, InputCapture.CaptureViewParams params);
    IFileImageView createFileImageView(IView rootView, FileImageViewOptions imageSrc);
    IWebPageView createWebPageView(IView rootView, String url);
    IYoutubeView createYoutubeView(IView rootView, String videoId);
    IRollingTextPresenter createRollingTextPresenter(IView rootView, RollingTextWidgetModel<?> model, PointF scale);
    IVideoPresenterView createVideoView(IView rootView, File cachedVideo);
    IWebVideoPageView createWebVideoPageView(IView rootView, boolean showDebugBox);

    /**
     * One overload also takes an ISizeable view model; the other takes only the root view.
     */
    IContainerView createContainerView(IView rootView,ISizeable viewModel);
    IContainerView createContainerView(IView rootView);

    ILoadingView createLoadingView(IView rootView);
    IModelLoadingView createModelLoadingView(IView rootView);

    /**
     * One overload supplies a background colour as an int; the other leaves the colour to the
     * implementation.
     */
    IPresenterTransition createPresenterTransition(int backgroundColor);
    IPresenterTransition createPresenterTransition();

    void setTransitionBackgound(IView rootView, int color);

    void openExternalApplication(String packageName, List<TouchOpenApplicationAdditParamsModel> additParams);

    IAnimationFactory createAnimationFactory();

    /**
     * The two overloads differ only in whether a colour is given for the notification.
     */
    void showScreenNotification(IView rootView, String text, int color);
    void showScreenNotification(IView rootView, String text);
}
