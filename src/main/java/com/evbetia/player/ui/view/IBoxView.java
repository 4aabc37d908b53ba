package com.evbetia.player.ui.view;

/**
 * A container that lines its children up in a row or a column.
 */
public interface IBoxView extends IContainerView {

    void setAlign(IView.Alignment align);

    void setSpaceFill(IView spaceFill);
}
