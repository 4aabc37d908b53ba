/*
 * Defines two ways to build a rolling text presenter. createOld takes raw text, a pixel size, an
 * optional scale, frame layout params and format data. createAccelerated takes a single prepared
 * RollingTextRenderParams. Both accept a nullable context view.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import android.widget.FrameLayout
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams
import com.evbetia.player.ui.graphics.PointF
import com.evbetia.player.ui.view.IRollingTextPresenter
import com.evbetia.player.ui.view.IView

internal interface RollingTextPresenterCreator {
    fun createOld(
        contextView: IView?,
        text: CharSequence,
        viewWidth: Int,
        viewHeight: Int,
        scale: PointF?,
        layoutParams: FrameLayout.LayoutParams,
        rollingTextFormat: RollingTextFormatData
    ): IRollingTextPresenter

    fun createAccelerated(
        contextView: IView?,
        renderParams: RollingTextRenderParams
    ): IRollingTextPresenter
}
