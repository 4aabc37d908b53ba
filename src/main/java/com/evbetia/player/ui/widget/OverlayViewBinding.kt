/*
 * Keeps an overlay content view placed to match a source widget model. On non-Android platforms
 * the content goes straight into the root overlay and is laid out there. On Android it builds one
 * nested container per model in the chain from the root model down to the source model, with the
 * content innermost. Each update then applies size, position, rotation, opacity and a render mask
 * to every container. Instances come only from the companion attach, and remove detaches the
 * content and disposes the containers.
 */
package com.evbetia.player.ui.widget

import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.model.widget.base.WidgetModel
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.view.IContainerView
import com.evbetia.player.ui.view.IView
import com.evbetia.player.ui.widget.base.WidgetRenderMask
import com.evbetia.util.OsUtil

import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.Supplier

class OverlayViewBinding private constructor(
    private val root : RootWidget,
    private val content : IView,
    private val sourceModelProvider: Supplier<out WidgetModel<*>>,
) {

    data class MaskLayer(
        val view : IContainerView
    )

    private val logger : ObjectLogger by lazy { Log.logger(this) }

    private val layers = ArrayList<MaskLayer>()

    /**
     * The containers are rebuilt whenever the resolved chain length differs from the current layer
     * count, so that layers[i] always pairs with models[i].
     */
    fun update() {
        val model = sourceModelProvider.get()
        if (OsUtil.isAndroid().not()) {
            root.setOverlayLayout(content, model)
            return
        }

        val models = buildModelChain(model)
        if (layers.size != models.size) {
            rebuildLayers(models.size)
        }

        val sx = root.layoutScale.compoundScaleX
        val sy = root.layoutScale.compoundScaleY

        layers.forEachIndexed { index, layer ->
            val layerModel = models[index]
            // The outer layer uses the root's own overlay layout. Deeper layers take model
            // coordinates times the compound scale, so left 10 with sx 1.5 gives x 15.
            if (index == 0) {
                root.setOverlayLayout(layer.view, layerModel)
            } else {
                layer.view.setDimensions(
                    w = layerModel.width * sx,
                    h = layerModel.height * sy
                )
                layer.view.setPosition(
                    x = layerModel.left * sx,
                    y = layerModel.top * sy
                )
            }
            layer.view.setRotation(layerModel.rotation)
            layer.view.setAlpha(layerModel.opacity)
            // The mask scale combines the compound layout scale with the layer model's modelScale
            // factor.
            layer.view.setRenderMask(
                WidgetRenderMask.create(
                    layerModel,
                    sx * layerModel.modelScale.sx(1f),
                    sy * layerModel.modelScale.sy(1f)
                )
            )
        }
    }

    fun remove() {
        detach(content)
        removeLayers()
    }

    private fun attach() {
        val model = sourceModelProvider.get()
        if (OsUtil.isAndroid().not()) {
            root.setOverlayLayout(content, model)
            root.overlay.addView(content)
            return
        }

        rebuildLayers(buildModelChain(model).size)
        update()
    }

    /**
     * The content is detached first so that removeLayers does not dispose of it. Each new
     * container is added to the previous one, and the content goes into the innermost container.
     * Its geometry is then reset so that only the enclosing layers position it.
     */
    private fun rebuildLayers(layerCount : Int) {
        detach(content)
        removeLayers()

        var parent = root.overlay
        repeat(layerCount) {
            val containerView = Platform.UI.createContainerView(parent)
            parent.addView(containerView)
            layers += MaskLayer(containerView)
            parent = containerView
        }

        content.setDimensions(w = -1f, h = -1f)
        content.setPosition(0f, 0f)
        content.setRotation(0f)
        parent.addView(content)
    }

    private fun removeLayers() {
        // The walk runs innermost first, so each child container is emptied and removed before its
        // parent.
        for (i in layers.indices.reversed()) {
            layers[i].view.removeAllViews()
            detach(layers[i].view)
            layers[i].view.dispose()
        }
        layers.clear()
    }

    private fun detach(view: IView) {
        val parent = view.parent
        if (parent != null) {
            parent.removeView(view)
        } else {
            view.removeFromParent()
        }
    }

    private fun buildModelChain(sourceModel : WidgetModel<*>) : List<WidgetModel<*>> {
        val resolved = resolveModelChain(root.model as WidgetModel<*>, sourceModel)
        // A bounded chain is still returned after the warning, so the overlay keeps rendering.
        resolved.fallbackReason?.let { reason ->
            logger.warn("Invalid overlay model chain: $reason; using bounded parent hierarchy")
        }
        return resolved.models
    }

    companion object {

        const val MAX_MODEL_CHAIN_DEPTH = 100

        data class ModelChainResolution(
            val models: List<WidgetModel<*>>,
            val fallbackReason: String? = null,
        )

        /**
         * Walks parent links upward from the source and returns the list root-first. For example,
         * source C with parent B and parent root R gives [R, B, C]. A cycle, a depth limit or a
         * chain that never reaches the root each produce a fallback chain with a reason.
         */
        internal fun resolveModelChain(
            rootModel: WidgetModel<*>,
            sourceModel: WidgetModel<*>,
        ): ModelChainResolution {
            val chain = ArrayList<WidgetModel<*>>()
            // identity-based set so a parent cycle is detected regardless of equals()
            val seen = Collections.newSetFromMap(IdentityHashMap<WidgetModel<*>, Boolean>())
            var current: WidgetModel<*>? = sourceModel

            while (current != null) {
                if (seen.add(current).not()) {
                    return recoveredModelChain(rootModel, chain, "parent cycle detected")
                }
                chain += current
                if (current === rootModel) {
                    return ModelChainResolution(chain.asReversed())
                }
                // The root check runs before this one, so a chain that reaches the root at exactly
                // 100 entries still succeeds.
                if (chain.size >= MAX_MODEL_CHAIN_DEPTH) {
                    return recoveredModelChain(rootModel, chain, "parent chain is too deep")
                }
                current = current.parent
            }

            return recoveredModelChain(rootModel, chain, "parent chain does not reach root")
        }

        /**
         * Prepends the root to at most 99 models nearest the source, kept in source-last order, so
         * the result never exceeds 100. For a 100-entry chain [S, p1 … p99], the result is [root,
         * p98 … p1, S].
         */
        private fun recoveredModelChain(
            rootModel: WidgetModel<*>,
            reversed: List<WidgetModel<*>>,
            reason: String,
        ): ModelChainResolution {
            val recovered = buildList {
                add(rootModel)
                addAll(reversed.take(MAX_MODEL_CHAIN_DEPTH - 1).asReversed())
            }
            return ModelChainResolution(recovered, reason)
        }

        /**
         * Builds the binding and performs the initial attach in one step, because the constructor
         * is private.
         */
        @JvmStatic
        fun attach(
            root     : RootWidget,
            content  : IView,
            sourceModelProvider : Supplier<out WidgetModel<*>>,
        ) : OverlayViewBinding {
            val mask = OverlayViewBinding(root, content, sourceModelProvider)
            mask.attach()
            return mask
        }
    }
}
