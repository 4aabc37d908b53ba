/*
 * Base for shape widgets that can detach its view bridge from the presenter view and redraws its
 * background when an update carries type 278.
 */
package com.evbetia.player.ui.widget.base

import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.widget.ShapeWidgetModel
import com.evbetia.player.ui.view.IView

open class ShapeWidgetBase : WidgetBase<ShapeWidgetModel?>() {

    @JvmField
    protected var viewBridge: IView? = null

    fun removeView() {
        // Does nothing when no bridge was ever assigned.
        if (viewBridge != null) {
            presenterView.removeView(viewBridge)
        }
    }

    override fun updateItemView(updateInfo: ModelUpdateInfo<out ShapeWidgetModel?>) {
        super.updateItemView(updateInfo)
        if (updateInfo.hasUpdateType(278)) {
            updateBackground()
        }
    }
}
