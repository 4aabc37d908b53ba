/*
 * Computes where a rolling text widget's content sits inside the widget, given the widget's size
 * and its content insets. forModel picks the insets by model type and resolves them with the model
 * scale. It then calls resolve, which uses the left and top insets as the origin and subtracts
 * each pair of opposite insets from the matching dimension.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import com.evbetia.player.model.widget.TickerWidgetModel
import com.evbetia.player.model.widget.base.rollingtext.ResolvedContentInsets
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel

/**
 * The content area of a rolling text widget in widget-local coordinates: the widget
 * bounds minus the resolved content insets, with width and height kept at least
 * [MIN_VIEWPORT_SIZE].
 */
internal data class RollingTextContentViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    companion object {
        const val MIN_VIEWPORT_SIZE = 1f

        fun resolve(
            widgetWidth: Float,
            widgetHeight: Float,
            insets: ResolvedContentInsets
        ): RollingTextContentViewport {
            return RollingTextContentViewport(
                left = insets.left,
                top = insets.top,
                width = (widgetWidth - insets.left - insets.right).validDimension(),
                height = (widgetHeight - insets.top - insets.bottom).validDimension()
            )
        }

        fun forModel(model: RollingTextWidgetModel<*>): RollingTextContentViewport {
            // Only ticker and RSS scroll models carry insets. Other models, and models whose
            // insets are null, get ResolvedContentInsets.ZERO, so their viewport is the whole
            // widget.
            val resolvedInsets = when (model) {
                is TickerWidgetModel -> model.contentInsets?.resolve(model.modelScale) ?: ResolvedContentInsets.ZERO
                is RssScrollWidgetModel -> model.contentInsets?.resolve(model.modelScale) ?: ResolvedContentInsets.ZERO
                else -> ResolvedContentInsets.ZERO
            }
            return resolve(model.width, model.height, resolvedInsets)
        }

        /**
         * Keeps the viewport size usable whatever the insets are. For example, width 100 with
         * insets of 60 on the left and 50 on the right gives -10, which becomes 1. NaN and both
         * infinities also become 1.
         */
        fun Float.validDimension(): Float =
            when {
                isInfinite() -> MIN_VIEWPORT_SIZE
                isNaN() -> MIN_VIEWPORT_SIZE
                this < MIN_VIEWPORT_SIZE -> MIN_VIEWPORT_SIZE
                else -> this
            }
    }
}
