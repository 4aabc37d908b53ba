/*
 * Keeps an Android ViewGroup and a list of child bridges in step, so adds and removes go to both,
 * at the same index when one is given. Children must be ViewBridge instances, since their native
 * view is taken by a cast. The count and the child lookups read the ViewGroup rather than the
 * list, so views added straight to the ViewGroup are still counted and returned.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.util.ArrayList;
import java.util.List;

public class ContainerViewBridge extends RegionViewBridge implements IContainerView {

    public ViewGroup containerView;
    /**
     * Matches the ViewGroup's order only while every change goes through this bridge.
     */
    public List<IView> children = new ArrayList<>();

    public ContainerViewBridge(ViewGroup containerView) {
        super(containerView);
        this.containerView = containerView;
    }

    @Override
    public void addView(IView child) {
        // A child that is not a ViewBridge fails here with a ClassCastException before the list is
        // touched.
        containerView.addView(((ViewBridge) child).getView());
        children.add(child);
    }

    @Override
    public void addView(IView child, int index) {
        containerView.addView(((ViewBridge) child).getView(), index);
        children.add(index, child);
    }

    @Override
    public int getChildCount() {
        return containerView.getChildCount();
    }

    @Override
    public IView getChildAt(int index) {
        IView child = null;
        // ViewGroup.getChildAt returns null for an index out of range, and then this method
        // returns null too.
        View childView = containerView.getChildAt(index);
        if (childView != null) {
            Object tag = childView.getTag();
            // The bridge is found through the view's tag; without one, a new wrapper is made that
            // is not the object held in children.
            if (tag instanceof ViewBridge) {
                child = (ViewBridge) tag;
            } else {
                logError("view has no attached bridge in the tag");
                child = new ViewBridge(childView);
            }
        }

        return child;
    }

    @Override
    public void removeAllViews() {
        containerView.removeAllViews();
        children.clear();
    }

    @Override
    public void removeView(IView child) {
        if (child != null ) {
            containerView.removeView(((ViewBridge) child).getView());
            // Removes the first element equal to the child, while the ViewGroup removes by the
            // native view.
            children.remove(child);
        } else {
            logWarning("removeView child is null",new Exception("stacktrace"));
        }
    }

    @Override
    public void removeViewAt(int index) {
        containerView.removeViewAt(index);
        // Removes by position, so the list and the ViewGroup must hold the same order for the same
        // child to go from both.
        children.remove(index);
    }

    public ViewGroup getViewGroup() { return containerView; }


    @Override
    public void setClipChildren(boolean pClip) {
        containerView.setClipChildren(pClip);
    }

    @Override
    public void setPadding(float pLeft, float pTop, float pRight, float pBottom) {
        // Float padding is rounded to whole pixels, e.g. 2.5 becomes 3 and 2.4 becomes 2.
        containerView.setPadding(Math.round(pLeft), Math.round(pTop), Math.round(pRight), Math.round(pBottom));
    }

    @Override
    public void suspendLayout(boolean pSuspend) {
        // Only a ContainerView can suspend layout; any other ViewGroup ignores the call, with a
        // warning only when suspending with debug logging on.
        if (containerView instanceof ContainerView) {
            ((ContainerView)containerView).suspendLayout(pSuspend);
        } else if (pSuspend && isLogDebug()){
            logWarning("suspendLayout(false) has no effect on " + containerView);
        }
    }
}
