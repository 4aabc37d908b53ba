/*
 * Shows an embedded composite item by hosting that item's root content model in a nested root
 * widget sized to this widget. Instead of one child for each model entry, it keeps one
 * EmbedRootWidget as its child. That child gets a separate overlay container, placed in the parent
 * root's overlay and laid out over this widget's area. The nested root is rebuilt when the
 * embedded item's content root changes, and it reports no plays of its own.
 */
package com.evbetia.player.ui.widget.embed;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WrapperWidget;

public class EmbedCreativeWidget extends WrapperWidget<EmbedCreativeWidgetModel> implements IWidgetChild {
    /**
     * Current nested root; it stays set across rebuilds, so createChildren can tell a replacement
     * from the first build.
     */
    RootWidget embedRoot;
    IContainerView embedOverlay;
    /**
     * Whether embedOverlay has been put into the parent root's overlay; reset whenever a new
     * overlay is made.
     */
    boolean isOverlayAdded = false;

    @Override
    public boolean childrenListChanged(EmbedCreativeWidgetModel model, EmbedCreativeWidgetModel oldModel) {
        // Besides the base check, children are rebuilt when the embedded item's content root
        // differs, or when the existing embedRoot shows a model other than the new content root.
        if (super.childrenListChanged(model, oldModel))
            return true;
        RootWidgetModel newContentRoot = getContentRoot(model.getEmbeddedItem());
        RootWidgetModel oldContentRoot = getContentRoot(oldModel.getEmbeddedItem());
        return newContentRoot!=oldContentRoot
                || embedRoot != null && embedRoot.getModel() != newContentRoot;
    }

    public RootWidgetModel getContentRoot(CompositeItem item) {
        // Null when the item or its playerContent is missing, which also makes createChildren
        // build nothing.
        return item!=null && item.playerContent!=null ? item.playerContent.contentObject : null;
    }

    @Override
    public void createChildren() {
        CompositeItem compositeItem = getModel().getEmbeddedItem();
        RootWidget parentRoot = getRoot();
        // The overlay of a replaced embedRoot is taken out of the parent root's overlay.
        if (embedOverlay != null) {
            embedOverlay.removeFromParent();
            embedOverlay = null;
        }
        // Nothing is built without a parent root and a content root to show.
        if (parentRoot!=null && compositeItem != null && compositeItem.playerContent!=null && compositeItem.playerContent.contentObject!=null) {
            if (embedRoot!=null) {
                // A rebuild over an existing embedRoot tells the user that the embedded content
                // changed.
                showNotificationIfEnabled(getModel().getDisplayName() +" has updated ");
            }
            IContainerView overlay = Platform.UI.createContainerView(getPresenterView());
            overlay.setDimensions(IView.MATCH_PARENT,IView.MATCH_PARENT);
            embedOverlay = overlay;
            // The new overlay has not been added anywhere yet, so updateEmbeddedOverlay must add
            // it.
            isOverlayAdded = false;
            updateEmbeddedOverlay(overlay);
            getPresenterView().setClipChildren(true);

            // Built with no item presenter. The scale comes from the parent root before size and
            // view are set, and adding it to children lets the inherited start, stop, layout and
            // destroy loops reach it.
            embedRoot = new EmbedRootWidget(null, getPresenterView(), overlay, compositeItem.collectStatistics);
            embedRoot.updateScale(parentRoot.getLayoutScale());
            embedRoot.setSize((int) getModel().getWidth(), (int) getModel().getHeight());
            addViewWithMargins(embedRoot.createView(getPresenterView(),compositeItem.playerContent.contentObject));
            getChildren().add(embedRoot);
            // Started here only if this widget is already running; otherwise start() reaches it
            // later through children.
            if (isStarted() && embedRoot!=null) {
                embedRoot.start();
            }
        }

    }

    private void updateEmbeddedOverlay(IView overlay) {
        // Adds the overlay to the parent root's overlay at most once, then lays it out on every
        // call. If the parent root or its overlay is missing, nothing happens and the flag stays
        // false, so a later call can still add it.
        RootWidget parentRoot = getRoot();
        if(parentRoot!=null && parentRoot.getOverlay() != null) {
            if (!isOverlayAdded) {
                isOverlayAdded = true;
                parentRoot.getOverlay().addView(overlay);
            }
            parentRoot.setOverlayLayout(overlay, getModel());
        }
    }

    @Override
    public void updateScale(LayoutScale scale) {
        // The overlay is laid out again before the children, including embedRoot, receive the new
        // scale.
        if (embedRoot!=null) {
            updateEmbeddedOverlay(embedRoot.getOverlay());
        }
        super.updateScale(scale);
    }

    public class EmbedRootWidget extends RootWidget {

        public Rect screenRect;
        public boolean statEnabled = false;

        public EmbedRootWidget(CompositeItemPresenter itemPresenter, IContainerView view, IContainerView overlay, boolean collectStatistics) {
            super(itemPresenter, view, overlay);
            setEmbeddedRoot(true);
            statEnabled = collectStatistics;
        }

        @Override
        public void setOverlayLayout(IView overlayView, WidgetModel<?> model) {
            RootWidget parentRoot = EmbedCreativeWidget.this.getParent().getRoot();
            LayoutScale ls = getLayoutScale();
            float sx = ls.getCompoundScaleX();
            float sy = ls.getCompoundScaleY();
            LayoutScale screenLayoutScale = parentRoot.getLayoutScale();
            float ssx = screenLayoutScale.getCompoundScaleX();
            float ssy = screenLayoutScale.getCompoundScaleY();
            overlayView.setDimensions(model.width * sx, model.height * sy);
            PointF lp = model.localToRoot(new PointF(0, 0));
            overlayView.setPosition(lp.x * sx + getRootOffsetLeft()*ssx,
                    lp.y * sy + getRootOffsetTop()*ssy);
        }

        @Override
        public Rect getScreenPixelRect() {
            // Computed once from the outer root and cached, so later layout changes are not picked
            // up here.
            if (screenRect == null) {
                screenRect = EmbedCreativeWidget.this.getRoot().getFullScreenPixelRect(EmbedCreativeWidget.this);
            }
            return screenRect;
        }

        @Override
        public void reportPlay(String mediaKey, String mediaType, String widgetName, float width,
                               float height, boolean aggregateClicks, String aggregateClicksName, long duration,
                               int count, int clickCount, ImpressionData impression) {
            //do not report anything for embedded
        }
    }

}
