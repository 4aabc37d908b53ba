/*
 * Builds a debug overlay on creation. It makes a RtDebugRenderer, wraps it in a SurfaceRenderView
 * sized 800 by 720 pixels with a translucent grey background, adds that view to the parent and
 * registers the renderer as the RtDebug handler.
 */
package com.evbetia.player.app.rtdebug

import android.view.ViewGroup
import com.evbetia.player.app.RtDebug
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView

class RtDebugRender private constructor(
    appContext: IAndroidAppContext,
    parentView: ViewGroup) {
    val rtDebugRenderer: RtDebugRenderer
    val rtDebugView: SurfaceRenderView
    companion object {
        @JvmStatic
        fun create(appContext: IAndroidAppContext, parentView: ViewGroup): RtDebugRender {
            return RtDebugRender(appContext, parentView)
        }
    }
    init {
        rtDebugRenderer = RtDebugRenderer(appContext)
        rtDebugView = SurfaceRenderView(appContext.context, rtDebugRenderer)
        rtDebugView.setBackgroundColor(0x88888888.toInt())
        rtDebugView.layoutParams = ViewGroup.LayoutParams(800, 720)
        parentView.addView(rtDebugView)
        RtDebug.setHandler(rtDebugRenderer)
    }
    /**
     * Unregisters the handler before detaching the view, and removes the view only if it still has
     * a ViewGroup parent, so a view already detached elsewhere is left alone.
     */
    fun remove() {
        RtDebug.removeHandler(rtDebugRenderer)
        (rtDebugView.parent as? ViewGroup)?.removeView(rtDebugView)
    }
}
