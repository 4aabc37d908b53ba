/*
 * Wraps a LinearLayout as an IBoxView: alignment becomes the layout's gravity through
 * alignToGravity, which positions all children together, and setSpaceFill ignores its argument.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.widget.LinearLayout;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

@SuppressWarnings("NullableProblems")
class BoxViewBridge extends ContainerViewBridge implements IBoxView {

    public BoxViewBridge(LinearLayout pView) {
        super(pView);
    }

    @Override
    public void setSpaceFill(IView spaceFill) {
    }

    @Override
    public void setAlign(IView.Alignment align) {
        ((LinearLayout) getView()).setGravity(
                alignToGravity(align)
        );
    }
}
