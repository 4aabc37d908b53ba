/*
 * Links a widget to its container; the layout scale comes from the parent, or no scaling when
 * detached.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

public interface IWidgetChild {
    IWidgetContainer getParent();
    void setParent(IWidgetContainer parent);
    default LayoutScale getLayoutScale() {
        return getParent() != null ? getParent().getLayoutScale() : LayoutScale.noScale() ;
    }
    RootWidget getRoot();
}
