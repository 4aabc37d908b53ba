/*
 * Shows a widget model in a platform container view. createView builds the view through the base
 * presenter and then forces a layout from the model's size, rotation, margins and position.
 * updateLayout applies the layout once, or again when forced, and retries on the next call if
 * there was no container view yet. Background fill and frame stroke are cached and sent to the
 * view only when the model's values differ. setParent sets both the parent and root links, and
 * destroy clears them.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.io.File;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Base class to inherit from by concrete widgets
 *
 */
public abstract class WidgetBase<Model extends WidgetModel<Model>> extends ModelPresenterBase<Model> implements IWidget<Model>, IWidgetChild {

    /**
     * The container holding this widget; setParent also takes the root from it.
     */
    private IWidgetContainer parent;
    
    private RootWidget root;
    
    /**
     * True after a layout has been applied; it resets when no container view exists, so an
     * unforced call tries again.
     */
    private boolean layoutInitialized = false;
    
    protected IFillData backgroundFill;
    
    protected IStrokeData frameStroke;

    boolean isClipChildren = false;
    
    protected File backgroundImage;
    
    @Override
    public IView createView(IView parentView, Model model) {
        IView view = super.createView(parentView, model);
        // Forced, so the new view gets its geometry at once.
        updateLayout(true);
        return view;
    }
    
    @Override
    public boolean updateLayout(boolean force) {
        // Returns true only when a layout was actually applied.
        if (!layoutInitialized || force) {
            IContainerView presenterView = getPresenterView();
            if (presenterView != null) {
                initViewLayout(presenterView);
                updatePosition();
    
                layoutInitialized = true;
                presenterView.setClipChildren(isClipChildren());
                return true;
            } else {
                layoutInitialized = false;
            }
        }
        return false;
    }
    
    public void updatePosition() {
        getPresenterView().setPosition(getModel().getLeft(), getModel().getTop());
    }
    
    public void initViewLayout(IContainerView view) {
        WidgetModel<Model> model = getModel();
        view.setDimensions(model.width, model.height);
        view.setRotation(model.rotation);
        initMargins(view);
    }
    
    public void initMargins(IContainerView view) {
        view.setUnresctrictedMargins();
    }
    
    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> modelUpdateInfo) {
        // Updates without changes are ignored; null-safe comparison with the cached copies avoids
        // reapplying an unchanged style.
        if (modelUpdateInfo.hasUpdate()) {
            WidgetModel<Model> model = getModel();
            if (!ObjectUtils.equals(model.backgroundFill, backgroundFill) || !ObjectUtils.equals(model.frameStroke, frameStroke)) {
                this.backgroundFill = model.backgroundFill;
                this.frameStroke = model.frameStroke;
                updateBackground();
            }
        }
    }
    
    public void updateBackground() {
        getPresenterView().setBackground(backgroundFill, frameStroke);
    }
    
    @Override
    public IContainerView createPresenterView(IView parentView) {
        return Platform.UI.createContainerView(parentView);
    }
    
    public void addViewWithMargins(IView view) {
        getPresenterView().addView(view);
    }

    public boolean isClipChildren() {
        return isClipChildren;
    }

    public void setClipChildren(boolean isClipChildren) {
        this.isClipChildren = isClipChildren;
    }

    @Override
    public IWidgetContainer getParent() {
        return this.parent;
    }
    
    @Override
    public void destroy() {
        super.destroy();
        this.root = null;
        this.parent = null;
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        // Moving to a different parent logs an error but is still carried out.
        if (this.parent != null && parent != this.parent) {
            logError("setting parent second time, not expected");
        }
        this.parent = parent;
        // The root follows the parent, and a null parent clears it.
        setRoot(parent != null ? parent.getRoot() : null);
    }
    
    @Override
    public RootWidget getRoot() {
        return root;
    }

    public void setRoot(RootWidget root) {
        if (this.root != null && root != this.root) {
            logError("setting parent second time, not expected");
        }
        this.root = root;
    }

    /**
     * Asks the parent to switch; with no parent it returns false.
     */
    public boolean switchToNextSlide() {
        IWidgetContainer parent = getParent();
        if (parent != null) {
            return parent.switchToNextSlide();
        } else {
            return false;
        }
    }
    
    @Override
    public void updatePosition(ModelUpdateInfo<? extends Model> modelUpdateInfo) {
        updateLayout(true);
    }
    
    @Override
    public long getAutoDuration() {
        // Base widgets report 0; subclasses override it.
        return 0;
    }

    public static int getColorValue(int color, float opacity) {
        // The shift binds tighter than the OR, so the alpha goes into the top byte: color
        // 0x00FF0000 at opacity 1.0 gives 0xFFFF0000, and at 0.5 gives 0x7FFF0000, since 127.5
        // truncates to 127.
        return color | (int) (opacity * 255) << 24;
    }

}
