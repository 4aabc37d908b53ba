/*
 * Implements ImageFilterEffectRenderer with methods that do nothing, so applying or clearing a
 * chain has no effect.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import com.evbetia.player.ui.view.ImageFilterChain

internal object NoOpImageFilterEffectRenderer : ImageFilterEffectRenderer {
    override fun apply(chain: ImageFilterChain, scaleX: Float, scaleY: Float) = Unit
    override fun clear() = Unit
}
