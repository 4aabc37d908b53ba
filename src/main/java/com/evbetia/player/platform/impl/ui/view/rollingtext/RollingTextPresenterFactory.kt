/*
 * Builds the presenter that shows a rolling text widget, picking its implementation from the
 * renderer setting in the shared store. The selector turns that setting into a renderer type. A
 * null type, which the setting "OFF" produces, selects the older presenter, and any other type
 * goes into the newer presenter's render params.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import android.widget.FrameLayout
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams
import com.evbetia.player.ui.graphics.PointF
import com.evbetia.player.ui.view.IRollingTextPresenter
import com.evbetia.player.ui.view.IView

fun createRollingTextPresenter(contextView: IView?, model: RollingTextWidgetModel<*>, scale: PointF?): IRollingTextPresenter {
    val params = FrameLayout.LayoutParams(model.intWidth(), model.intHeight())
    val renderType = RollingTextRenderTypeSelector.getRenderType(model.appContext, model.appContext.sharedStore.rollingTextRenderer)
    return if (renderType == null) {
        // The older presenter gets the integer size and the whole format object, while the newer
        // one below gets the raw width and height and only the direction and speed fields of the
        // format.
        RollingTextOldPresenter(contextView, model.formattedContent, model.intWidth(), model.intHeight(), scale, params, model.rollingTextFormat)
    } else {
        RollingTextPresenter(
            contextView, RollingTextRenderParams(
                renderType,
                model.formattedContent,
                model.width,
                model.height,
                scale,
                params,
                model.rollingTextFormat.isHorizontal,
                model.rollingTextFormat.isPositiveDirection,
                model.rollingTextFormat.speed
            )
        )
    }
}
