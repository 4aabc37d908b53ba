/*
 * Holds child widgets built from the model's child list and fans lifecycle, layout, scale and
 * transition calls out to them. Children are made through createWidget, which maps each model
 * class to a widget class through the platform mapper and falls back to an ErrorWidget, with
 * optional touch widgets added alongside. Transitions are coordinated by two counting listeners:
 * each child is asked to prepare or suspend, and the container's presenterState is notified only
 * once every child has called back. updateItemView rebuilds the children when the model or its
 * child list changes.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.ErrorWidget;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.Validate;
import org.koin.java.KoinJavaComponent;

public abstract class ContainerWidget<Model extends ContainerWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer {

    /**
     * Can hold more entries than the model's child list, since a touch widget is appended after
     * its target widget; getChildren returns this list itself, not a copy.
     */
    private final List<IWidget<?>> children = new ArrayList<>();
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);


    public synchronized List<IWidget<?>> getChildren() {
        return children;
    }

    @Override
    public void start() {
        // The container starts before its children; stop keeps the same order.
        super.start();
        for (IWidget<?> child : children ) {
            child.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (IWidget<?> child : children ) {
            child.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener transitionListener, TransitionType transitionType, TransitionConf transitionConf) {
        // The listener is stored in presenterState, which ContainerPrepareListener notifies once
        // all children have reported prepared; with no children that happens at once.
        this.presenterState.setOnPreparedListener(transitionListener);
        ContainerPrepareListener containerProxy = new ContainerPrepareListener();
        containerProxy.prepare(presenterState, children, transitionType, transitionConf, isLogDebug());
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendListener, TransitionType transitionType) {
        this.presenterState.setOnSuspendedListener(suspendListener);
        new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        for (IModelPresenter<?> child : children ) {
            child.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children ) {
            child.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        // Any single child that refuses blocks the transition; an empty container always allows
        // it.
        for (IModelPresenter<?> child : children ) {
            if (!child.canTransitFrom(transitionType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children ) {
            if (!child.canTransitTo(transitionType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroy() {
        removeChildren();
        super.destroy();
    }

    /**
     * Every child is stopped before any view is removed or any child destroyed, and each destroyed
     * child loses its parent link before the list is cleared.
     */
    private void removeChildren() {
        if (isLogDebug()) {
            logTrace("destroyChildren");
        }
        for (IWidget<?> child : children ) {
            child.stop();
        }

        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }

        for (IWidget<?> child : children ) {
            child.destroy();
            if (child instanceof IWidgetChild) {
                ((IWidgetChild) child).setParent(null);
            }
        }
        children.clear();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);

        ContainerWidgetModel<?> model = getModel();
        ContainerWidgetModel<?> oldModel = getOldModel();
        // A null old model means first initialization, so children are created with nothing to
        // remove.
        if (oldModel == null || childrenListChanged((Model)model, (Model)oldModel)) {
            if (oldModel != null) { // if was perviously initiated
                removeChildren();
            }
            createChildren();
        }
    }

    public void createChildren() {
        ContainerWidgetModel<?> model = getModel();
        for (WidgetModel<?> childModel : model.getChildren()) {
            createChildWidget(childModel);
        }

        // Children created after the container has started would otherwise never be started,
        // because start only loops over the children present at that time.
        if (isStarted()) {
            for (IWidget<?> childWidget : children) {
                childWidget.start();
            }
        }
    }

    /**
     * Reports a change when the model instance itself differs, or when the child lists are no
     * longer equal.
     */
    public boolean childrenListChanged(Model model, Model oldModel) {
        return model != oldModel || !model.getChildren().equals(oldModel.getChildren());
    }

    public IWidget<?> createChildWidget(WidgetModel<?> childModel) {
        IWidget<?> widget = createWidget(getPresenterView(), this, childModel,true);
        children.add(widget);

        // A touch widget is created only when its settings have some effect, and it is added right
        // after the widget it wraps, so it is also started, scaled and destroyed with the other
        // children.
        if (childModel.touch != null) {
            TouchWidgetModel touchModel = new TouchWidgetModel(childModel.touch, childModel, widget);

            if (touchModel.hasAnyEffect()) {
                IWidget<?> widgetTouch = createWidget(getPresenterView(), this, touchModel, true);
                children.add(widgetTouch);
            }
        }
        return widget;
    }

    /**
     * The child is stopped before its view is detached and it is destroyed.
     */
    public void removeChild(IWidget<?> child) {
        children.remove(child);
        child.stop();
        getPresenterView().removeView(child.getView());
        child.destroy();
    }

    @Override
    public boolean updateLayout(boolean forced) {
        boolean updated = super.updateLayout(forced);
        for (IWidget<?> widget : children) {
            // The child call comes first so every child is updated; with the operands swapped,
            // short-circuiting would skip the remaining children once updated is true.
            updated = widget.updateLayout(forced) || updated;
        }
        return updated;
    }

    static public IWidget<?> createWidget(IContainerView parent, IWidgetContainer widgetParent, WidgetModel<?> widgetModel, boolean addToParent) {
        IWidget<?> widget = createWidgetInstance(widgetModel);

        // The parent is set before createModelView so the widget can reach its container, for
        // example through getParent().getRoot(), while building its view.
        if (widget instanceof IWidgetChild) {
            ((IWidgetChild) widget).setParent(widgetParent);
        }
        widget.createModelView(parent, widgetModel);
        if (addToParent) {
            parent.addView(widget.getView());
        }
        return widget;
    }

    static public IWidget<?> createWidgetInstance(WidgetModel<?> model)  {

        final Class<? extends WidgetModel> modelClass = model.getClass();
        IWidget<?> widget = null;
        String error = null;
        final Class<? extends IWidget> widgetClass =
                Platform.INSTANCE.getWidgetMapper().getWidgetClass((Class) modelClass);
        // A missing mapping leaves error null and gives the no-widget message; a failing
        // constructor gives a message carrying the exception. Either way an ErrorWidget is
        // returned, never null.
        if (null != widgetClass) try {
            widget = widgetClass.newInstance();
        } catch (Exception e) {
            error = "error creating widget for " + model.getClass().getSimpleName() +
                            ", pease update player.\n" +
                            "Error detail: \n" + e;
        }

        if (widget == null) {
            // The class name is shortened for display: BrowserWidgetModel loses Widget and Model
            // and shows as Browser.
            String message = error == null ?
                    "No widget is installed for " + model.getClass().getSimpleName()
                                            .replaceAll("(Model|Widget|Presenter)", "") +
                                            ", please update player"
                                           : error;
            widget = new ErrorWidget(message);
        }
        return widget;
    }

    @Override
    public void updateScale(LayoutScale scale) {
        for(IWidget<?> child : children) {
            if (child instanceof IScalable) {
                final IScalable scalable = (IScalable) child;
                // A failure in one child is logged and shown on that child only; the loop goes on
                // scaling the rest.
                try {
                    scalable.updateScale(scale);
                } catch (Throwable error) {
                    final String message = "error while updating scale " + error;
                    logError(message, error);
                    child.setViewError(message);
                }
            }
        }
    }

    public interface IWidgetVisitor<ParamType> {
        void visit(IWidget<?> widget, ParamType param);
    }

    /**
     * Visits only the direct children, not their descendants.
     */
    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
        for (IWidget<?> widget : children) {
           visitor.visit(widget, param);
        }
    }

    @Override
    public long getAutoDuration() {
        // The result is the largest of the container's own value and every child's, so one
        // long-running child sets the container's duration.
        long duration =  super.getAutoDuration();

        for (IWidget<?> widget : children) {
            duration = Math.max(duration, widget.getAutoDuration());
        }

        return duration;
    }

    /**
     * Counts down one callback per child and tells presenterState the container is suspended when
     * the last one arrives. With debug on, debugSet tracks pending children and Validate checks
     * that no child reports twice, no unknown presenter reports, and the count and set agree.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
        int callbackCunt;
        Set<IModelPresenter<?>> debugSet;
        ModelPresenterState presenterState;

        public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children,
                            TransitionType transitionType, boolean debug) {
            this.presenterState = presenterState;
            // The count is set before any child is asked, since a child may report back from
            // inside prepareTransitionFrom. Example: three children set it to 3 and the third
            // onSuspended brings it to 0 and completes; with none, completion is immediate.
            callbackCunt = children.size();
            if (children.size() > 0) {

                if (debug) {
                    debugSet  = new HashSet<>();
                }
                for (IModelPresenter<?> child : children ) {
                    if (debugSet != null) {
                        debugSet.add(child);
                    }
                    child.prepareTransitionFrom(this, transitionType);
                }
            } else {
                this.presenterState.onSuspended();
            }
        }

        /**
         * Synchronized so concurrent child callbacks cannot interleave the decrement and the zero
         * check.
         */
        @Override
        public synchronized void onSuspended(ITransitionable presenter) {
            if (debugSet != null) {
                Validate.isTrue(callbackCunt != 0, "child onSuspend is not supposed to be called here");
                Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().trace(this,"child onSuspended "
                        + presenter.getClass().getSimpleName()
                        + " (" + debugSet.size()  + " remaining)");
            }

            if (--callbackCunt == 0 ) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().trace(this, "child onSuspend ready");
                }
                presenterState.onSuspended();
            }
        }
    }

    /**
     * Same counting scheme as ContainerSuspendListener, for the prepare direction, finishing with
     * presenterState.onPrepared.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
        int callbackCunt;
        Set<IModelPresenter<?>> debugSet;
        ModelPresenterState presenterState;

        public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children,
                            TransitionType transitionType, TransitionConf transitionConf, boolean debug) {
            this.presenterState = presenterState;
            if ((callbackCunt = children.size()) > 0) {
                if (debug) {
                    debugSet = new HashSet<>();
                }

                for (IModelPresenter<?> presenter : children) {
                    if (debugSet != null) {
                        debugSet.add(presenter);
                    }
                    presenter.prepareTransitionTo(this, transitionType, transitionConf);
                }
            } else {
                this.presenterState.onPrepared();
            }
        }

        /**
         * Only the callback that brings the count to zero notifies presenterState; synchronized
         * like onSuspended.
         */
        @Override
        public synchronized void onPrepared(ITransitionable presenter) {
            if (debugSet != null) {
                Validate.isTrue(callbackCunt != 0, "child onPrepared is not supposed to be called here!");
                Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().trace(this,"child onPrepared "
                        + presenter.getClass().getSimpleName()
                        + " (" + debugSet.size()  + " remaining)");
            }
            if (--callbackCunt == 0 ) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().trace(this, "child onPrepared ready");
                }
                presenterState.onPrepared();
            }
        }
    }
}
