/*
 * Base for widgets that own a list of child widgets and pass their lifecycle on to them. Start,
 * stop, layout, scaling, durations and transition checks each run over the children as well as the
 * widget itself. Children are built from the model's child list by createChildren. A model update
 * triggers this when there is no old model or the child list changed, and removeChildren tears the
 * old ones down first. Transitions go out to every child through a one-shot counting listener,
 * which reports to the shared presenterState once the last child has answered, or at once when
 * there are no children.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * This class is a base for widgets which manage child widgets
 * It provides functions like creating, deleting, traversing children
 */
public abstract class WrapperWidget<Model extends WrapperWidgetModel<Model>> extends WidgetBase<Model>
        implements IScalable, IWidgetChild, IWidgetContainer {
    /**
     * Callback for traverseWidgets, called once for each direct child with the same param the
     * caller passed in.
     */
    public interface IWidgetVisitor<ParamType> {
        void visit(IWidget<?> widget, ParamType param);
    }

    /**
     * Direct child widgets in model order; this widget owns them and stops, destroys and detaches
     * them in removeChildren.
     */
    private final List<IWidget<?>> children = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so callers such as subclasses can add to it directly; the
     * lock covers only this getter, not later use of the list.
     */
    public synchronized List<IWidget<?>> getChildren() {
        return children;
    }

    @Override
    public void start() {
        // The widget itself starts before its children.
        super.start();
        for (IWidget<?> child : children) {
            child.start();
        }
    }

    @Override
    public void stop() {
        // Mirrors start: the widget stops first, then each child.
        super.stop();
        for (IWidget<?> child : children) {
            child.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPrepareListener, TransitionType transitionType, TransitionConf transitionConf) {
        // The listener is stored before the children are asked because prepare() calls
        // presenterState.onPrepared() straight away when there are no children.
        presenterState.setOnPreparedListener(onPrepareListener);
        // A fresh listener for each transition keeps each call's countdown separate.
        new ContainerPrepareListener().prepare(presenterState, children, transitionType, transitionConf, isLogDebug());
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener onSuspendListener, TransitionType transitionType) {
        presenterState.setOnSuspendedListener(onSuspendListener);
        new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        for(IModelPresenter<?> child: children)
            child.beforeTransitionFrom(transitionType);
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for(IModelPresenter<?> child: children)
            child.beforeTransitionTo(transitionType);
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        // Every child must agree; one refusal returns false, and an empty child list gives true.
        for(IModelPresenter<?> child: children)
            if (!child.canTransitFrom(transitionType))
                return false;
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        // Same rule as canTransitFrom, for the incoming direction.
        for(IModelPresenter<?> child: children)
            if (!child.canTransitTo(transitionType))
                return false;
        return true;
    }

    @Override
    public void destroy() {
        removeChildren();
        super.destroy();
    }

    /**
     * Order matters: every child is stopped before any view is removed or any child destroyed,
     * then each child is destroyed and its parent link cleared, and the list is emptied last so a
     * later createChildren starts from an empty list.
     */
    private void removeChildren() {
        if (isLogDebug()) {
            logTrace("destroyChildren");
        }
        for (IWidget<?> widget : children) {
            widget.stop();
        }
        // The presenter view may be null, in which case only the child widgets are torn down.
        if (getPresenterView()!=null) {
            getPresenterView().removeAllViews();
        }
        for (IWidget<?> presenter : children) {
            presenter.destroy();
            if (presenter instanceof IWidgetChild) {
                ((IWidgetChild)presenter).setParent(null);
            }
        }
        children.clear();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        Model model = getModel();
        Model oldModel = getOldModel();
        // Children are rebuilt on the first update (no old model), when childrenListChanged says
        // so, or when the update carries type 278; otherwise the existing children are kept and
        // only this widget's own view is updated.
        if (oldModel == null || childrenListChanged(model, oldModel) || updateInfo.hasUpdateType(278)) {
            // On the first update there is nothing to remove yet.
            if (oldModel != null) {
                removeChildren();
            }
            createChildren();
        }
    }

    /**
     * WidgetModel entries go through createChildWidget, and every other entry is cast to
     * ModelElement and passed to createElementWidget. The new widgets are appended without
     * clearing children, so callers remove the old children first.
     */
    public void createChildren() {
        for (Object modelChild : getModel().getChildren()) {
            if (modelChild instanceof WidgetModel) {
                createChildWidget((WidgetModel<?>) modelChild);
            } else {
                createElementWidget((ModelElement<?>) modelChild);
            }
        }
        // Widgets created while this one is already running are started here, since start() has
        // already walked the list.
        if (isStarted()) {
            for (IWidget<?> widget : children) {
                widget.start();
            }
        }
    }

    public boolean childrenListChanged(Model model, Model oldModel) {
        // True whenever model and oldModel are different instances; when both are null the result
        // is false.
        return (model != oldModel) || (model != null) && (oldModel == null || !model.children.equals(oldModel.children));
    }

    public IWidget<?> createChildWidget(WidgetModel<?> childModel) {
        // The view goes into this widget's presenter view right away (addView true), and this
        // widget becomes the parent.
        final IWidget widget = createWidget(getPresenterView(), this, childModel, true);
        children.add(widget);
        return widget;
    }

    /**
     * This base version logs an error and returns null without adding anything to children.
     */
    public IWidget<?> createElementWidget(ModelElement<?> element) {
        logError("method createElementWidget is not implemented");
        return null;
    }

    /**
     * Removes one child: it leaves the list first, then it is stopped, its view is taken out of
     * the presenter view and it is destroyed; unlike removeChildren, its parent link is left as it
     * is.
     */
    public void removeChild(IWidget<?> child) {
        children.remove(child);
        child.stop();
        getPresenterView().removeView(child.getView());
        child.destroy();
    }

    @Override
    public boolean updateLayout(boolean force) {
        boolean updated = super.updateLayout(force);

        for (IWidget<?> child : children) {
            // The child call comes first so that || never skips it: every child gets its layout
            // updated even after an earlier one returned true. The result is true if this widget
            // or any child changed.
            if (child.updateLayout(force) || updated) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Builds the widget for one model through ContainerWidget.createWidgetInstance and sets its
     * parent before createModelView, so the parent is in place while the view is built. The view
     * is added to container only when addView is true.
     */
    public static IWidget<?> createWidget(IContainerView container, IWidgetContainer parent, WidgetModel<?> child, boolean addView) {
        final IWidget widget = ContainerWidget.createWidgetInstance(child);
        if (widget instanceof IWidgetChild) {
            ((IWidgetChild) widget).setParent(parent);
        }
        widget.createModelView(container, child);
        if (addView) {
            container.addView(widget.getView());
        }
        return widget;
    }

    @Override
    public void updateScale(LayoutScale scale) {
        for (IModelPresenter<?> child : children) {
            if (child instanceof IScalable) {
                // A failure in one child is logged and shown as that child's view error, and the
                // loop goes on to the remaining children.
                try {
                    ((IScalable) child).updateScale(scale);
                } catch (Throwable ex) {
                    String message = "error while updating scale " + ex;
                    logError(message, ex);
                    child.setViewError(message);
                }
            }
        }
    }

    /**
     * This method itself visits only direct children; it does not descend into nested wrappers.
     */
    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
        for (IWidget<?> child : children) {
            visitor.visit(child, param);
        }
    }

    @Override
    public long getAutoDuration() {
        // Longest of this widget's own duration and all the children's; for example, 5000 of its
        // own with children at 3000 and 8000 gives 8000.
        long maxDuration = super.getAutoDuration();
        for (IWidget<?> child : children) {
            maxDuration = Math.max(maxDuration, child.getAutoDuration());
        }
        return maxDuration;
    }

    /**
     * One-shot countdown for prepareTransitionTo: each child gets this same listener, and
     * presenterState.onPrepared() fires once the last of them reports.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
        /**
         * Number of children still to report; starts at children.size().
         */
        int callbackCunt;
        ModelPresenterState presenterState;
        /**
         * Created only when debugging is on; it holds the children not yet reported, so a
         * duplicate or foreign callback fails validation.
         */
        Set<IModelPresenter<?>> debugSet;

        public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children,
                            TransitionType transitionType, TransitionConf transitionConf, boolean enableDebugging) {
            this.presenterState = presenterState;
            callbackCunt = children.size();
            if (callbackCunt>0) {
                if (enableDebugging) {
                    debugSet = new HashSet<>();
                }
                for(ITransitionable child: children) {
                    // The child is added before it is asked to prepare, so a callback made
                    // synchronously inside prepareTransitionTo still finds it in the set.
                    if (debugSet!=null) {
                        debugSet.add((IModelPresenter<?>) child);
                    }
                    child.prepareTransitionTo(this, transitionType, transitionConf);
                }
            } else {
                // With no children the container is prepared at once.
                this.presenterState.onPrepared();
            }
        }

        @Override
        public synchronized void onPrepared(ITransitionable presenter) {
            if (debugSet!=null) {
                Validate.isTrue(callbackCunt != 0, "child onPrepared is not supposed to be called here!");
                Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().debug(this, "child onPrepared " + presenter.getClass().getSimpleName() +" (" + debugSet.size() + " remaining)");
            }
            callbackCunt--;

            if (callbackCunt==0) {
                if (debugSet!=null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().debug(this, "child onPrepared ready");
                }
                presenterState.onPrepared();
            }
        }
    }

    /**
     * Same countdown as ContainerPrepareListener for the outgoing side: every child is asked to
     * prepareTransitionFrom with this listener, and presenterState.onSuspended() fires when the
     * count reaches zero, or at once with no children.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
        int callbackCunt;
        ModelPresenterState presenterState;
        Set<IModelPresenter<?>> debugSet;

        public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, boolean enableDebugging) {
            this.presenterState = presenterState;
            callbackCunt = children.size();
            if (callbackCunt>0) {
                if (enableDebugging) {
                    debugSet = new HashSet<>();
                }
                for(ITransitionable child: children) {
                    if (debugSet!=null) {
                        debugSet.add((IModelPresenter<?>) child);
                    }
                    child.prepareTransitionFrom(this, transitionType);
                }
            } else {
                this.presenterState.onSuspended();
            }
        }

        @Override
        public synchronized void onSuspended(ITransitionable presenter) {
            if (debugSet!=null) {
                Validate.isTrue(callbackCunt != 0, "child onSuspend is not supposed to be called here");
                Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().debug(this, "child onSuspended " + presenter.getClass().getSimpleName()+ " (" + debugSet.size() + " remaining)");
            }
            callbackCunt--;

            if (callbackCunt==0) {
                if (debugSet!=null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().debug(this, "child onSuspend ready");
                }
                presenterState.onSuspended();
            }
        }
    }
}
