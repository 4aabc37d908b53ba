/*
 * Shows a text model's formatted text in a platform text view, which is created on the first full
 * update and reused afterwards. A full update reapplies the base update and the text format before
 * setting the content; a content-only update only replaces the text.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class TextWidget extends WidgetBase<TextWidgetModel> {

    private ITextView textView;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> info) {
        if (info.hasUpdate()) {
            // UPDATE_CONTENT: text content only update
            if (info.getUpdateType() != ModelUpdateInfo.UPDATE_CONTENT) {
                super.updateItemView(info);

                TextWidgetModel model = getModel();
                boolean disablePaddding = model.isDisablePaddding();
                if (textView == null) {
                    // Padding and layout options are fixed when the view is created; later full
                    // updates change only what setTextFormat applies.
                    ITextView.TextViewOptions options = new ITextView.TextViewOptions(disablePaddding, model.getTextLayoutVersion(), model.getModelScale());
                    textView = Platform.UI.createTextDisplay(getPresenterView(), options);
                    addViewWithMargins(textView);
                }

                textView.setSingleLine(false);
                TextFormatData format = model.getTextFormat();
                boolean textFlow = model.hasTextFlow();
                // Text flow turns padding off and line adjustment off, whatever the model's own
                // flags say.
                textView.setTextFormat(model.getRoot().getPlayer().getFontManager(), format,
                        model.getRoot().isFontSupportEnabled(), disablePaddding || textFlow,
                        model.isEnableLineAdjustment() && !textFlow
                );
                textView.setContent(getModel().getFormattedText());
            } else {
                // Expects the view to exist already from an earlier full update.
                logTrace("text widget content update");
                textView.setContent(getModel().getFormattedText());
            }
        }
    }

    public ITextView getTextView() {
        return textView;
    }

    public boolean enableLineAdjustment() {
        return true;
    }
}
