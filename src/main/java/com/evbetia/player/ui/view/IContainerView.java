package com.evbetia.player.ui.view;

/**
 * A view that holds child views.
 */
public interface IContainerView extends IRegionView {

    void addView(IView child);

    void addView(IView child, int index);

    int getChildCount();

    IView getChildAt(int index);

    void removeView(IView child);

    void removeViewAt(int index);

    void removeAllViews();

    void setClipChildren(boolean clip);

    void setPadding(float left, float top, float right, float bottom);

    /**
     * While suspended, layout requests of the children are not passed up.
     */
    void suspendLayout(boolean suspend);
}
