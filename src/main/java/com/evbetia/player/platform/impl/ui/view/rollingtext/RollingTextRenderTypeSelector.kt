/*
 * Turns the renderer setting string into a rolling text renderer type, or null to turn the
 * renderer off, with automatic choice as the fallback.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import android.os.Build
import com.evbetia.player.app.conf.IAppContext
import org.apache.commons.lang3.StringUtils

class RollingTextRenderTypeSelector {
    companion object {
        fun getRenderType(appContext: IAppContext, renderTypeChoice: String): RollingTextRendererType? {
            // "AUTO", an empty setting and a whitespace-only setting all lead to the automatic
            // choice.
            return if ("AUTO" == renderTypeChoice || StringUtils.isBlank(renderTypeChoice)) {
                getAutoRenderType(appContext)
            } else if ("OFF" == renderTypeChoice) {
                null
            } else {
                try {
                    // The match is exact and case-sensitive, so "bitmap_surface" throws here, is
                    // logged and falls back to the automatic choice. DRAW_SURFACE and DRAW_TEXTURE
                    // are reached only through such an explicit name.
                    RollingTextRendererType.valueOf(renderTypeChoice)
                } catch (e: IllegalArgumentException) {
                    appContext.logger.warn(RollingTextRenderTypeSelector::class.java, "Unknown renderer choice: $renderTypeChoice, using auto")
                    getAutoRenderType(appContext)
                }
            }
        }

        fun getAutoRenderType(appContext: IAppContext): RollingTextRendererType {
            // The rotated case is checked first, so a rotated view gets BITMAP_TEXTURE even on the
            // one device model that otherwise gets BITMAP_SURFACE.
            return if (appContext.sharedStore.isPlayerViewRotated) {
                RollingTextRendererType.BITMAP_TEXTURE
            } else {
                if (isAmazonFireStick()) RollingTextRendererType.BITMAP_SURFACE else RollingTextRendererType.OPENGL_SURFACE
            }
        }

        fun isAmazonFireStick(): Boolean {
            return "Amazon" == Build.BRAND && "AFTSSS" == Build.MODEL
        }
    }
}
