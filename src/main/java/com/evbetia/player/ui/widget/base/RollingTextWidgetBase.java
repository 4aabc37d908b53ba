/*
 * Shows rolling text through a platform presenter created lazily. Creation waits until a content
 * update has arrived and a positive horizontal scale is known. updateItemView and updateScale may
 * come in either order, and whichever completes the pair posts createView. The null check inside
 * the posted task stops a second queued task from building a second presenter. Later calls push
 * text or scale straight to the existing presenter; start resumes it, and stop and
 * beforeTransitionFrom terminate it.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IRollingTextPresenter;

/**
 * Utilizes IRollingTextPresenter to show rolling text.
 *
 */
public class RollingTextWidgetBase<Model extends RollingTextWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild {


    private IRollingTextPresenter presenter;
    boolean hasInitialUpdate = false;
    /**
     * Starts at zero, so no presenter is built before the first updateScale supplies a positive
     * value.
     */
    PointF scale = new PointF(0,0);

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        RollingTextWidgetModel model = getModel();
        // Only a real update counts; remembering it lets a later updateScale create the presenter.
        if (model != null && getPresenterView() != null && updateInfo.hasUpdate()) {
            hasInitialUpdate = true;
            if (scale.x > 0) {
                if (presenter == null) {
                    getPresenterView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter == null) {
                                createView();
                            }
                        }
                    });
                } else {
                    presenter.updateText(model.getFormattedContent());
                }
            }
        }
    }

    @Override
    public void updateScale(LayoutScale layoutScale) {
        if (appContext.getSharedStore().isRollingTextAccelerated()) {
            // accelerated rolling text is scaled by the root scale only
            scale.x = layoutScale.getRootScaleX();
            scale.y = layoutScale.getRootScaleY();
        } else {
            // Otherwise the compound scale is used, so the text follows nested layout scaling as
            // well.
            scale.x = layoutScale.getCompoundScaleX();
            scale.y = layoutScale.getCompoundScaleY();
        }
        if (presenter != null) {
            presenter.updateScale(scale.x, scale.y);
        } else {
            // A scale with no content yet creates nothing; the first content update will create
            // the presenter instead.
            if (hasInitialUpdate) {
                getPresenterView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null) {
                            createView();
                        }
                    }
                });
            }
        }
    }

    private void createView() {
        presenter = Platform.UI.createRollingTextPresenter(getPresenterView(), getModel(), scale);
        getPresenterView().addView(presenter.getView());
        // start may already have run before the presenter existed, so a late presenter is resumed
        // here.
        if (isStarted()) {
            presenter.resume();
        }
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();

            if (presenter != null) {
                presenter.resume();
            }
        }
    }

    @Override
    public boolean isClipChildren() {
        return true;
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType type) {
        super.prepareTransitionFrom(listener, type);
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();
        }
        // The presenter is terminated even when the widget was never started.
        if (presenter != null) {
            presenter.terminate();
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType type) {
    }

    @Override
    public void beforeTransitionFrom(TransitionType type) {
        if (presenter != null) {
            presenter.terminate();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        presenter = null;
    }


}
