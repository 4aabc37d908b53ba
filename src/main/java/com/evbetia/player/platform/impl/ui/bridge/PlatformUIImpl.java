/*
 * Android implementation of the platform UI factory. Each create method builds a native view with
 * a context taken from the parent bridge, or the app's context when there is none, and returns the
 * bridge for it. Notifications go through one shared AndroidToast, open-application requests go
 * either to serial events or to an external app, and slideshow backgrounds are captured from a
 * view into a bitmap and later freed.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.serialevents.SerialEventsManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.PresenterTransitionAndroid;
import com.evbetia.player.platform.impl.ui.animation.AnimationFactoryAndroid;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.ModelLoadingView;
import com.evbetia.player.platform.impl.ui.view.WebVideoPageView;
import com.evbetia.player.platform.impl.ui.view.WebpageView;
import com.evbetia.player.platform.impl.ui.view.YoutubeView;
import com.evbetia.player.platform.impl.ui.view.YoutubeWebView;
import com.evbetia.player.platform.impl.ui.view.capture.CaptureView;
import com.evbetia.player.platform.impl.ui.view.fileimage.DefaultFileImageView;
import com.evbetia.player.platform.impl.ui.view.fileimage.GlideFileImageView;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextPresenterFactoryKt;
import com.evbetia.player.platform.impl.ui.view.video.VideoPresenterView;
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
import com.evbetia.player.util.ExternalApplicationUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlatformUIImpl extends Loggable implements IPlatformUI {

    /**
     * Static, so notifications from every caller share one message stack and one last-toast
     * cancel.
     */
    public static AndroidToast androidToast = new AndroidToast();

    /**
     * Application name that sends the parameters as serial commands instead of launching an app.
     */
    public static final String SERIAL_EVENT = "SERIAL_EVENT";

    @Override
    public IFileImageView createFileImageView(IView pParent, FileImageViewOptions options) {
        // A gif extension selects the Glide-based view; null options or any other extension get
        // the default view, and StringUtils.equals treats a null extension as no match.
        if (options != null && StringUtils.equals(options.getExtension(), "gif")) {
            return new GlideFileImageView(getConext(pParent)).getFileImageViewBridge();
        } else {
            return new DefaultFileImageView(getConext(pParent)).getFileImageViewBridge();
        }
    }

    @Override
    public IContainerView createContainerView(IView pParent) {
        return new ContainerView(getConext(pParent)).getContainerBridge();
    }

    @Override
    public IContainerView createContainerView(IView pParent, ISizeable sizeable) {
        // Each measure pass first reports the spec sizes to sizeable, then measures as usual;
        // these are the parent's limits, which may differ from the final size.
        ContainerView view = new ContainerView(getConext(pParent)) {

            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                int height = MeasureSpec.getSize(heightSpec);

                sizeable.setSize(width, height);

                super.onMeasure(widthSpec, heightSpec);
            }
        };

        // Match-parent params make the container fill a FrameLayout parent in both directions.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        return view.getContainerBridge();
    }

    @Override
    public ITextView createUITextView(IView pParent) {

        TextView textView = new TextView(getConext(pParent));
        // Subpixel positioning, hinting, dithering, linear text and anti-aliasing keep scaled text
        // smooth; createTextDisplay applies the same setup.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        TextPaint textPaint = textView.getPaint();
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setDither(true);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);

        // Options here are fixed, including a uniform scale of 1.
        return new TextViewBridge(textView, new ITextView.TextViewOptions(true, -1, new ScaleTransform.UniformScaleTransform(1)));
    }

    @Override
    public ITextView createTextDisplay(IView pParent, ITextView.TextViewOptions options) {
        TextView textView;

        Context context = getConext(pParent);

        if (options.suppressPadding) {
            // shift the drawing up by the gap between the font's top and ascent
            textView = new AppCompatTextView(context) {
                Paint.FontMetricsInt fontMetricsInt;

                @Override
                protected void onDraw(Canvas canvas) {
                    // Metrics are read once, on the first draw, and reused for every later draw.
                    if (fontMetricsInt == null) {
                        fontMetricsInt = new Paint.FontMetricsInt();
                        getPaint().getFontMetricsInt(fontMetricsInt);
                    }

                    // Top lies at or above ascent, so the difference is zero or negative: with top
                    // -30 and ascent -25 the text moves up 5 pixels.
                    canvas.translate(0, fontMetricsInt.top - fontMetricsInt.ascent);

                    super.onDraw(canvas);
                }
            };
        } else {
            textView = new TextView(context);
        }

        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        TextPaint textPaint = textView.getPaint();
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setDither(true);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);

        return new TextViewBridge(textView, options);
    }

    @Override
    public void openExternalApplication(String applicationName, List<TouchOpenApplicationAdditParamsModel> serialParams){
        if(SERIAL_EVENT.equals(applicationName)) {
            // Serial commands go through the manager built on the app context, not the parent
            // view's context.
            SerialEventsManager.getInstance(AndroidAppContext.getInstance().getContext()).sendCommand(serialParams);
        } else {
            ExternalApplicationUtil.INSTANCE.openExternalApplication(applicationName, serialParams);
        }
    }

    @Override
    public IModelLoadingView createModelLoadingView(IView pParent) {
        return new ModelLoadingView(getConext(pParent)).getModelLoadingViewBridge();
    }

    @Override
    public IVideoPresenterView createVideoView(IView pParent, File pFile) {
        // Unlike the other factories this takes the context straight from the parent, so it needs
        // a non-null ViewBridge parent.
        Context context = ((ViewBridge) pParent).getContext();
        return new VideoPresenterView(context, pFile).getVideoViewBridge();
    }

    @Override
    public IYoutubeView createYoutubeView(IView pParent, String videoId) {
        // The native YouTube view is used only off ChromeOS and when disableYoutubeHTML5 is set,
        // which it is by default; otherwise the web player is used.
        if (!OsUtil.isChromeOS() && AppContext.getInstance().getEnvConf().getBool("disableYoutubeHTML5", true)) {
            return new YoutubeView(getConext(pParent), videoId).getYouTubeViewBridge();
        } else {
            return new YoutubeWebView(getConext(pParent), videoId).getYouTubeViewBridge();
        }
    }

    @Override
    public IWebPageView createWebPageView(IView pParent, String url) {
        return new WebpageView(getConext(pParent)).getWebPageBridge();
    }

    @Override
    public IWebVideoPageView createWebVideoPageView(IView pParent, boolean showDebugBox) {
        return new WebVideoPageView(getConext(pParent), showDebugBox).getWebVideoPageBridge();
    }

    @Override
    public void showScreenNotification(IView pActiveUI, String pText) {
        // A color of 0 shows the text without formatting.
        showScreenNotification(pActiveUI, pText, 0);
    }

    @Override
    public void showScreenNotification(IView pActiveUI, String pText, int color) {
        // The context comes from the active view, or from the app when the view gives none.
        showScreenNotification(AndroidAppContext.getInstance(), getConext(pActiveUI), pText, color);
    }

    /**
     * Static, so code without an IView can show a notification too.
     */
    public static void showScreenNotification(IAndroidAppContext pAppContext, Context pCtx, String text, int color) {
        androidToast.show(pAppContext, pCtx, text, color);
    }

    @Override
    public ILoadingView createLoadingView(IView pAtLocation) {
        return LoadingViewBridge.createLoadingView(pAtLocation);
    }

    @Override
    public IBoxView createVBox(IView pParent) {
        LinearLayout view = new LinearLayout(getConext(pParent));
        view.setOrientation(LinearLayout.VERTICAL);
        return new BoxViewBridge(view);
    }

    @Override
    public IBoxView createHBox(IView pParent) {
        LinearLayout view = new LinearLayout(getConext(pParent));
        view.setOrientation(LinearLayout.HORIZONTAL);
        return new BoxViewBridge(view);
    }

    @Override
    public IRollingTextPresenter createRollingTextPresenter(IView pParent, RollingTextWidgetModel<?> model, PointF scale) {
        return RollingTextPresenterFactoryKt.createRollingTextPresenter(pParent, model, scale);
    }

    public static Context getConext(IView view) {
        // A null view, or a bridge with no context, falls back to the app context; a view that is
        // not a ViewBridge fails the cast.
        Context ctx = view != null ? ((ViewBridge) view).getContext() : null;
        return ctx != null ? ctx : AndroidAppContext.getInstance().getContext();
    }

    @Override
    public void setTransitionBackgound(IView pLocation, int pColor) {
        // A filled rectangle of the given color serves as the background.
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        rect.getPaint().setStyle(Paint.Style.FILL);
        rect.getPaint().setColor(pColor);
        View view = PlatformImpl.convertView(pLocation);
        // For a ViewGroup a full-size child is inserted at index 0, so it draws behind the
        // existing children; any other view gets the background directly.
        if (view instanceof ViewGroup) {
            View child = new View(PlatformImpl.convertView(pLocation).getContext());
            child.setBackground(rect);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) view).addView(child, 0, params);
        } else {
            view.setBackground(rect);
        }
    }

    @Override
    public Rect getFullScreenPixelRect(IView view) {
        Rect res = new Rect();
        ViewBridge viewBridge = (ViewBridge) view;
        if (view != null) {
            Context ctx = viewBridge.getContext();
            WindowManager windowManager = ctx instanceof Activity ? ((Activity)ctx).getWindowManager() : (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

            Point size = new Point();
            // getRealSize gives the full display size, system bars included.
            windowManager.getDefaultDisplay().getRealSize(size);

            res.set(0, 0, size.x, size.y);
        } else {
            // fall back to a non-zero default size
            logWarning("getPixelRect should not be called without active view");
            res.set(0, 0, 1280, 720);
        }
        return  res;
    }

    @Override
    public Object createSlideshowItemBackground(IView pView, float pScreenshotX, float pScreenshotY,
                                                float pScreenshotWidth, float pScreenshotHeight,
                                                IFillData pFillData, IView sourceView, float scaleX, float scaleY) {
        // With no fill data the background is a screenshot of sourceView: the bitmap size is the
        // area times the scale, so 400 by 300 at 0.5 gives 200 by 150.
        if (pFillData == null) {
            View slideshowView = ((ViewBridge) pView).getView();
            View background = ((ViewBridge) sourceView).getView();

            int bitmapWidth = Math.round(pScreenshotWidth * scaleX);
            int bitmapHeight = Math.round(pScreenshotHeight * scaleY);
            Bitmap bitmapScreenShot = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapScreenShot);
            canvas.clipRect(0, 0, bitmapWidth, bitmapHeight);
            canvas.scale(scaleX, scaleY);
            // Scaling then translating maps the point (pScreenshotX, pScreenshotY) of the source
            // to the bitmap's origin.
            canvas.translate(-pScreenshotX, -pScreenshotY);
            int vis = slideshowView.getVisibility();
            // The slideshow view is hidden while the source draws, so it stays out of the capture,
            // and then its earlier visibility is restored.
            slideshowView.setVisibility(View.INVISIBLE);
            background.draw(canvas);
            slideshowView.setVisibility(vis);
            Resources res = slideshowView.getContext().getResources();
            return new BitmapDrawable(res, bitmapScreenShot);
        } else {
            // With fill data, the background is a rectangle drawable built from that fill.
            return AndroidGraphicsFactory.instance.createBackground(new RectShape(), pFillData);
        }
    }

    @Override
    public void destroyBackground(Object pBackground) {
        if (pBackground != null) {
            // A screenshot bitmap is recycled at once, so the drawable must not be drawn
            // afterwards; other drawables are left as they are, and a non-drawable is only logged
            // in debug mode.
            if (pBackground instanceof BitmapDrawable) {
                ((BitmapDrawable) pBackground).getBitmap().recycle();
            } else {
                if (AppContext.getInstance().getSharedStore().isDebug() && !(pBackground instanceof Drawable)) {
                    AppContext.logger().error(this, "destroyBackground is called with non-drawable " + pBackground);
                }
            }
        }
    }

    @Override
    public IPresenterTransition createPresenterTransition() {
        return new PresenterTransitionAndroid();
    }

    @Override
    public IPresenterTransition createPresenterTransition(int backgroundColor) {
        // Same transition as the default one but with the given background color.
        return new PresenterTransitionAndroid(backgroundColor);
    }

    @Override
    public InputCaptureView createVideoCaptureView(IContainerView pView, InputCapture.CaptureViewParams pCaptureViewParams) {
        View containerView = ((ViewBridge) pView).getView();
        // The capture is built with the container's context and gets the container bridge itself.
        return CaptureView.createCapture(pCaptureViewParams, containerView.getContext(), pView).getCaptureBridge();
    }

    @Override
    public IAnimationFactory createAnimationFactory() {
        return new AnimationFactoryAndroid();
    }
}
