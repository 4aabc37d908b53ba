/*
 * Creates rolling text presenters by calling their constructors directly, with no state of its
 * own, so each call returns a new presenter. createOld passes the text, view size, optional scale,
 * frame layout params and format data unchanged to RollingTextOldPresenter. createAccelerated
 * passes only the render params to RollingTextPresenter. Both pass contextView through as given,
 * including null.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import android.widget.FrameLayout
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams
import com.evbetia.player.ui.graphics.PointF
import com.evbetia.player.ui.view.IRollingTextPresenter
import com.evbetia.player.ui.view.IView

internal object DefaultRollingTextPresenterCreator : RollingTextPresenterCreator {

    override fun createOld(
        contextView: IView?,
        text: CharSequence,
        viewWidth: Int,
        viewHeight: Int,
        scale: PointF?,
        layoutParams: FrameLayout.LayoutParams,
        rollingTextFormat: RollingTextFormatData
    ): IRollingTextPresenter {
        return RollingTextOldPresenter(
            contextView,
            text,
            viewWidth,
            viewHeight,
            scale,
            layoutParams,
            rollingTextFormat
        )
    }

    override fun createAccelerated(
        contextView: IView?,
        renderParams: RollingTextRenderParams
    ): IRollingTextPresenter {
        return RollingTextPresenter(contextView, renderParams)
    }
}
