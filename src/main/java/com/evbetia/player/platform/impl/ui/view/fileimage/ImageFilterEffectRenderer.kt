/*
 * Contract for applying a scaled filter chain to a view and clearing it.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import com.evbetia.player.ui.view.ImageFilterChain

internal interface ImageFilterEffectRenderer {
    fun apply(
        chain: ImageFilterChain,
        scaleX: Float,
        scaleY: Float,
    )

    fun clear()
}
