/*
 * Top-level container widget that fits a fixed-size design, the root model's width and height,
 * into the pixel area of its host view. It does this by scaling and positioning the presenter view
 * and passing the resulting LayoutScale down to the child widgets. setSize and updateLayout feed
 * the container size into setScale, which calls getContainerRect to fill the shared screenRect
 * with scale factors, margins and translations. The getRoot accessors and setOverlayLayout then
 * read that same screenRect to place things in container pixels. It also pairs transition masters
 * with slaves by id, forwards play reports and slide switches to the parent presenter, and maps
 * widget bounds to full-screen pixel rectangles.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.TransitionMasterSlaveSync;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.actions.ActionsHandler;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RootWidget extends ContainerWidget<RootWidgetModel> implements ISizeable {

    /**
     * Presenter that hosts this root; destroy clears it, which is why the report, slide-switch and
     * screen-rect methods check it for null before use.
     */
    CompositeItemPresenter parentPresenter;
    IContainerView parentView;
    /**
     * Last positive size accepted by setSize; while these are still 0, setScale computes zero
     * scales and leaves the child layout scale unchanged.
     */
    int containerWidth = 0;
    int containerHeight = 0;
    /**
     * Slaves grouped by master id, filled by registerAsSlave and read by onMasterSync, both of
     * which lock on this widget to touch the map.
     */
    HashMap<String, ArrayList<ITransitionMasterSlave>> masterToSlaves = new HashMap<>();
    /**
     * Fit of the design to the whole screen, computed on the first getFullScreenPixelRect(IWidget)
     * call and reused by every later call.
     */
    ScreenRect screenSizeRect;
    /**
     * Result of the last setScale, read by the root offset and scale getters and by
     * setOverlayLayout.
     */
    ScreenRect screenRect = new ScreenRect();
    private boolean embeddedRoot = false;
    IAppContext appContext;

    public boolean isEmbeddedRoot() {
        return embeddedRoot;
    }

    public void setEmbeddedRoot(boolean embeddedRoot) {
        this.embeddedRoot = embeddedRoot;
    }

    /**
     * Overlay container given at construction, returned by getOverlay and cleared by destroy.
     */
    IContainerView overlayView;

    public long measureCount = 0L;
    public long layoutCount = 0L;
    public long reqLayoutCount = 0L;


    /**
     * Makes itself the root of its own widget tree, keeps the host presenter, view and overlay,
     * and takes the application context singleton.
     */
    public RootWidget(CompositeItemPresenter parentPresenter, IContainerView parentView, IContainerView overlay) {
        super();
        setRoot(this);
        this.parentPresenter = parentPresenter;
        this.parentView = parentView;
        this.overlayView = overlay;
        this.appContext = AppContext.getInstance();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends RootWidgetModel> info) {
        RootWidgetModel model = getModel();
        if (model != null) {
            setEmbeddedRoot(model.isEmbeddedContent());
            if ((this.scaleAlignH = model.getScaleAlignH()) == null) {
                this.scaleAlignH = ScaleAlignment.FIT_CENTER;
            }
            if ((this.scaleAlignV = model.getScaleAlignV()) == null) {
                this.scaleAlignV = ScaleAlignment.FIT_CENTER;
            }
        }
        super.updateItemView(info);
    }

    @Override
    public void destroy() {
        logDebug("root destroy");
        super.destroy();
        this.parentPresenter = null;
        this.parentView = null;
        this.overlayView = null;
    }

    @Override
    public void stop() {
        logDebug("root stop");
        super.stop();
    }

    @Override
    public void setSize(int w, int h) {
        if (this.containerWidth != w || this.containerHeight != h) {
            if (w > 0 && h > 0) {
                this.containerWidth = w;
                this.containerHeight = h;
                if (getModel() != null && getPresenterView() != null) {
                    setScale(true);
                }
            }
        }
    }

    public CompositeItemPresenter getParentPresenter() {
        return this.parentPresenter;
    }

    public ScreenPresenter getPlaylistPresenter() {
        return parentPresenter != null ? parentPresenter.getPlaylistPresenter() : null;
    }

    public ScreenPlayerPresenter getPlayerPresenter() {
        ScreenPresenter presenter = getPlaylistPresenter();
        return presenter != null ? presenter.getPlayerPresenter() : null;
    }

    /**
     * Does nothing without a parent presenter or model; otherwise converts the pixel size to
     * percentages of the root design and forwards the play with the counts and impression
     * unchanged.
     */
    public void reportPlay(String mediaKey, String mediaType, String widgetName,
                           float width, float height, boolean aggregateClicks, String aggregateClicksName, long duration, int count, int clickCount, ImpressionData impression) {
        if (parentPresenter != null && getModel() != null) {
            // Widget size as a whole percentage of the root model size. For example, a width of 960
            // on a root width of 1920 gives 50. A zero dimension reports 0 instead of dividing.
            int widthPercent = getModel().getWidth() != 0 ? (int) ((width * 100) / getModel().getWidth()) : 0;
            int heightPercent = getModel().getHeight() != 0 ? (int) ((height * 100) / getModel().getHeight()) : 0;
            // Only plays with aggregated clicks carry the aggregate name; other plays pass an empty
            // string.
            String aggregatedClick = aggregateClicks ? "aggregateClicksName" + "=" + aggregateClicksName : "";
            this.parentPresenter.reportWidgetPlay(mediaKey, mediaType, widgetName, widthPercent, heightPercent, aggregatedClick, duration, count, clickCount, impression);
        }
    }

    public boolean isPlayReportEnabled() {
        return parentPresenter != null && parentPresenter.isPlayReportEnabled();
    }

    public IContainerView getOverlay() {
        return this.overlayView;
    }

    /**
     * Recomputes the root scale before the base layout, so children are laid out against the
     * current rootLayoutScale.
     */
    public boolean updateLayout(boolean force) {
        setScale(force);
        return super.updateLayout(force);
    }

    public float getRootOffsetLeft() {
        return screenRect.rootOffsetLeft;
    }

    public float getRootOffsetTop() {
        return screenRect.rootOffsetTop;
    }

    public float getRootScaleX() {
        return screenRect.scaleX;
    }

    public float getRootScaleY() {
        return screenRect.scaleY;
    }

    /**
     * Without force, nothing is recomputed when the container already matches the design size; for
     * example, a 1920x1080 container with a 1920x1080 model keeps the default screenRect of scale
     * 1 and no offset. Scale and translation always go to the view, but children only get a new
     * LayoutScale when both scales are positive.
     */
    private void setScale(boolean force) {
        IView view = getPresenterView();
        if (getModel() != null && view != null) {

            WidgetModel model = getModel();
            if (containerWidth != model.width || containerHeight != model.height || force) {

                getContainerRect(containerWidth, containerHeight,
                        model.width, model.height, model.keepAspectRatio, screenRect);

                view.setScale(screenRect.scaleX, screenRect.scaleY);
                view.setPosition(screenRect.rootTranslateLeft, screenRect.rootTranslateTop);
                if (screenRect.scaleX > 0 && screenRect.scaleY > 0) {
                    // Combines this root's fit with the last scale received through updateScale.
                    rootLayoutScale = LayoutScale.create(screenRect.scaleX, screenRect.scaleY, parentScale, true);
                    super.updateScale(rootLayoutScale);
                }
            }
        }
    }

    /**
     * Scale handed to the children; it has no scale until setScale or updateScale builds one.
     */
    LayoutScale rootLayoutScale = LayoutScale.noScale();
    /**
     * Last scale passed in from outside through updateScale.
     */
    LayoutScale parentScale = LayoutScale.noScale();

    /**
     * Left empty because setScale positions the root view itself through view.setPosition.
     */
    @Override
    public void updatePosition() {
    }

    @Override
    public void updateScale(LayoutScale parentScale) {
        this.parentScale = parentScale;
        rootLayoutScale = LayoutScale.create(screenRect.scaleX, screenRect.scaleY, parentScale, rootLayoutScale.isInitialized());
        if (rootLayoutScale.isInitialized() && this.parentScale.isInitialized() && getPresenterView() != null) {
            super.updateScale(rootLayoutScale);
        }
    }

    @Override
    public LayoutScale getLayoutScale() {
        return rootLayoutScale;
    }

    /**
     * Fills sr with the per-axis ratio of container to design and, when the aspect ratio is kept,
     * with a single shared scale plus alignment margins. Offsets are margins in container pixels;
     * translations are half the size change plus the margin, and they are the values setScale
     * passes to view.setPosition.
     */
    private final void getContainerRect(int maxWidth, int maxHeight,
                                        float width, float height, boolean keepAspectRatio,
                                        ScreenRect sr) {

        float scaleX = (float) maxWidth / width;
        float scaleY = (float) maxHeight / height;
        if (!keepAspectRatio) {
            // Example: a 3840 wide container with a 1920 wide design gives scaleX 2 and a
            // translation of (3840-1920)/2 = 960, with no margins because each axis is stretched
            // on its own.
            sr.rootTranslateLeft = (scaleX * width - width) / 2.0F;
            sr.rootTranslateTop = (scaleY * height - height) / 2.0F;
            sr.rootOffsetLeft = 0;
            sr.rootOffsetTop = 0;
        } else {
            // adjustedWidth is the width scaled by scaleY. If it falls short of the container width,
            // height is the limiting side and scaleY is used for both axes. The 0.001 margin keeps
            // float rounding on an exact fit from counting as narrower.
            float adjustedWidth = scaleY * width;
            if (adjustedWidth < maxWidth - 0.001) {
                sr.rootOffsetTop = 0;
                sr.rootTranslateTop = (scaleY * height - height) / 2.0F;
                // The spare width is placed by the horizontal alignment; for FIT_END with the 1920
                // container, 1440 adjusted width and 1920 design, the offset is 480 and the
                // translation is 1920 - (1440+1920)/2 = 240.
                switch (scaleAlignH) {
                    case FIT_START:
                        sr.rootOffsetLeft = 0;
                        sr.rootTranslateLeft = (adjustedWidth - width) / 2;
                        break;
                    case FIT_END:
                        sr.rootOffsetLeft = maxWidth - adjustedWidth;
                        sr.rootTranslateLeft = maxWidth - (adjustedWidth + width) / 2;
                        break;
                    default:
                        // Example: a 1920x1080 container and a 1920x1440 model give scaleY 0.75,
                        // adjustedWidth 1440, and rootOffsetLeft (1920-1440)/2 = 240.
                        sr.rootOffsetLeft = (maxWidth - adjustedWidth) / 2;
                        // This equals (adjustedWidth - width)/2 plus the centred offset; in the
                        // 1920/1440 example it gives (1920-1920)/2 = 0.
                        sr.rootTranslateLeft = (( float ) maxWidth - width) / 2.0F;
                        break;
                }
                // Both axes take the height-limited scale so the design keeps its proportions.
                scaleX = scaleY;

            } else {
                // Width limits the fit, or it is exact: scaleX serves both axes and the vertical
                // alignment places the spare height. Example: a 1920x1440 container with a
                // 1920x1080 design gives scaleX 1 and an adjusted width of 2560, so this branch
                // runs and centring sets offsetTop to (1440-1080)/2 = 180.
                sr.rootOffsetLeft = 0;
                sr.rootTranslateLeft = (scaleX * width - width) / 2.0F;

                switch (scaleAlignV) {
                    case FIT_START:
                        sr.rootOffsetTop = 0;
                        sr.rootTranslateTop = (scaleX * height - height) / 2.0F;
                        break;
                    case FIT_END:
                        float adjustedHeight = scaleX * height;
                        sr.rootOffsetTop = maxHeight - adjustedHeight;
                        sr.rootTranslateTop = maxHeight - (adjustedHeight + height) / 2;
                        break;
                    default:
                        sr.rootOffsetTop = (maxHeight - height * scaleX) / 2;
                        sr.rootTranslateTop = (( float ) maxHeight - height) / 2.0F;
                        break;
                }
                scaleY = scaleX;


            }
        }
        sr.scaleX = scaleX;
        sr.scaleY = scaleY;
    }

    @Override
    public void initViewLayout(IContainerView contentView) {
        // The content view keeps the design size and the model rotation; setScale does the fitting
        // by scaling the view.
        contentView.setDimensions(getModel().width, getModel().height);
        contentView.setRotation(getModel().rotation);

    }

    ScaleAlignment scaleAlignH;
    ScaleAlignment scaleAlignV;

    @Override
    public boolean isClipChildren() {
        return (OsUtil.isAndroid()) ? super.isClipChildren() : true;
    }

    /**
     * Prefers the parent presenter's full-screen rectangle and otherwise asks the platform for the
     * one holding this widget's view.
     */
    public Rect getScreenPixelRect() {
        if (getParentPresenter() != null) {
            return getParentPresenter().getFullScreenPixelRect();
        } else {
            return Platform.UI.getFullScreenPixelRect(getView());
        }
    }

    /**
     * Runs the same fit against the full screen into a new ScreenRect, leaving screenRect, which
     * drives on-screen layout, untouched.
     */
    public ScreenRect getFullScreenPixelRect() {
        Rect r = getScreenPixelRect();
        RootWidgetModel model = getModel();
        ScreenRect sr = new ScreenRect();
        getContainerRect(r.width(), r.height(), model.width, model.height, model.keepAspectRatio, sr);
        return sr;

    }

    /**
     * Maps the widget's local origin to root design coordinates and then to screen pixels,
     * rounding each edge on its own; with the example below, a 200 wide widget reaches round(315 +
     * 150) = 465 on the right.
     */
    public Rect getFullScreenPixelRect(IWidget<?> widget) {
        if (screenSizeRect == null) {
            screenSizeRect = getFullScreenPixelRect();
        }
        WidgetModel model = (WidgetModel) widget.getModel();
        PointF p = model.localToRoot(new PointF(0, 0));
        // Example: an offset of 240, a scale of 0.75 and a root-relative left of 100 give x = 240 + 75 = 315.
        float x = screenSizeRect.rootOffsetLeft + p.x * screenSizeRect.scaleX;
        float y = screenSizeRect.rootOffsetTop + p.y * screenSizeRect.scaleY;
        return new Rect(Math.round(x), Math.round(y),
                Math.round(x + model.width * screenSizeRect.scaleX), Math.round(y + model.height * screenSizeRect.scaleY));
    }

    /**
     * Defaults describe an identity fit: scale 1 with no margin or translation.
     */
    public static class ScreenRect {
        public float rootOffsetLeft = 0;
        public float rootOffsetTop = 0;
        public float rootTranslateLeft = 0;
        public float rootTranslateTop = 0;
        public float scaleX = 1;
        public float scaleY = 1;

    }

    /**
     * Slaves with a null or blank master id are ignored; registering the same slave twice adds it
     * twice to its list.
     */
    public synchronized void registerAsSlave(ITransitionMasterSlave slave) {
        if (slave == null || !StringUtils.isNotBlank(slave.getMasterId())) return;
        if (!masterToSlaves.containsKey(slave.getMasterId())) {
            masterToSlaves.put(slave.getMasterId(), new ArrayList<>());
        }
        masterToSlaves.get(slave.getMasterId()).add(slave);
    }

    /**
     * Uses the master's model id as the key; with a blank id or no registered slaves, nothing
     * starts, not even the master. The slave list is copied under the map lock, so registrations
     * made while transitions start do not change the iteration. Transitions are then started while
     * locking the interned id string, which is one shared object for all equal ids, so
     * synchronisations for the same id run one after another. The master and every slave share one
     * TransitionMasterSlaveSync.
     */
    public void onMasterSync(ITransitionMasterSlave master, boolean reverse) {
        String masterId = master.getModelId();
        ArrayList<ITransitionMasterSlave> slaves = null;
        if (StringUtils.isNotBlank(masterId)) {
            synchronized (this) {
                if (masterToSlaves.containsKey(masterId)) {
                    slaves = new ArrayList<>(masterToSlaves.get(masterId));
                }
            }
        }
        if (slaves != null) {
            synchronized (masterId.intern()) {
                TransitionMasterSlaveSync sync = new TransitionMasterSlaveSync(master, slaves);
                master.startTransition(sync, reverse);
                for (ITransitionMasterSlave slave : slaves) {
                    slave.startTransition(sync, reverse);
                }
            }
        }
    }

    /**
     * Places an overlay in container pixels: the size is the design size times the root scale, and
     * the position is the margin plus the scaled root coordinates. It reads screenRect, so it
     * reflects the most recent setScale.
     */
    public void setOverlayLayout(IView overlay, WidgetModel<?> model) {
        float rootOffsetLeft = this.screenRect.rootOffsetLeft;
        float rootOffsetTop = this.screenRect.rootOffsetTop;
        float sx = this.screenRect.scaleX;
        float sy = this.screenRect.scaleY;
        overlay.setDimensions(model.width * sx, model.height * sy);
        PointF p = model.localToRoot(new PointF(0, 0));
        overlay.setPosition(rootOffsetLeft + p.x * sx, rootOffsetTop + p.y * sy);
    }

    @Override
    public boolean switchToNextSlide() {
        PlaylistItemPresenter parent = getParentPresenter();
        if (parent != null && parent.getPlaylistPresenter().getCurrentItemPresenter() == parent) {
            parent.getPlaylistPresenter().switchToNextSlide();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the model's finish actions with this root as the target widget.
     */
    public void onFinish() {
        ActionsHandler finish = new ActionsHandler(getModel(), this);
        finish.handleOnFinish();
    }
}
