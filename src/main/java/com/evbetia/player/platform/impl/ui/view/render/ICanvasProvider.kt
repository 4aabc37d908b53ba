/*
 * Supplies the canvas a draw thread paints on, then takes it back.
 */
package com.evbetia.player.platform.impl.ui.view.render

import android.graphics.Canvas

interface ICanvasProvider {

    fun lockCanvas(): Canvas?

    fun unlockCanvasAndPost(canvas: Canvas)
}
