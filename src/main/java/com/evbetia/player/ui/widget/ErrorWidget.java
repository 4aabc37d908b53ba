/*
 * Shows an error view whose message comes from a fixed string or from the model being displayed;
 * the factory maps the error model and both Kaltura models to it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ErrorWidget extends WidgetBase
{
    /**
     * Null means the message is taken from the model at update time.
     */
    String errorMessage = null;

    public ErrorWidget()
    {
    }

    public ErrorWidget(String errMsg)
    {
        errorMessage = errMsg;
    }

    @Override
    public void updateItemView(ModelUpdateInfo updateInfo)
    {
        super.updateItemView(updateInfo);
        // A model that reports an error of its own (Kaltura, an unsupported widget) shows that error.
        if (getAppContext().getSharedStore().isNotifyOn())
            {
                // A fixed message wins; otherwise the model's own error text is used, and msg
                // stays null when neither exists. For example, with no fixed message, error text
                // "Timeout" and a text model saying "News" give "Timeout News". If the text equals
                // the error, it is not repeated.
                String msg = errorMessage == null && updateInfo.getRawSource().hasError()
                        ? updateInfo.getRawSource().getErrorText() : errorMessage;

                if (updateInfo.getRawSource() instanceof TextWidgetModel)
                {
                    String text = ((TextWidgetModel) updateInfo.getRawSource()).getText();

                    if (msg != null && text != null && !msg.equals(text))
                        msg = msg + " " + text;
                    else if (msg == null)
                        msg = text;
                }

                if (msg == null)
                    msg = "Unknown error";

                createErrorView(msg);
            }
    }

    @Override
    public void updateErrorView()
    {
    }
}
