/*
 * Keeps one ImageView's filter chain, scale and tint in one immutable snapshot and sends it down
 * two paths. update always hands the chain and scale to the view-level renderer. Below API 31,
 * process or glideTransformation also bake a non-empty chain into bitmaps through a processor
 * created on first use. Writers are synchronized and replace the whole snapshot, while readers
 * copy it into a local first. After update, callers check requiresSourceReload to learn whether
 * the loaded bitmap must be decoded again, and destroy ends both paths for good.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.Bitmap
import android.os.Build
import android.widget.ImageView
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.evbetia.player.ui.view.ImageFilterChain

/**
 * Owns the filter state for a single [ImageView]. The chain is pushed to the view-level
 * [ImageFilterEffectRenderer]; below API 31 a non-empty chain is also applied to the decoded
 * bitmap through the lazily created [LegacyImageFilterProcessor].
 */
internal class AndroidImageFilterController(
    private val imageView: ImageView,
) {
    /**
     * A data class, so the equality check in update compares chain, both scales and tint together.
     */
    private data class State(
        val chain: ImageFilterChain,
        val scaleX: Float,
        val scaleY: Float,
        val tintColor: Int?,
    )

    /**
     * Replaced as a whole rather than mutated, and volatile so the unsynchronized process and
     * glideTransformation read the latest snapshot.
     */
    @Volatile
    private var state: State = State(ImageFilterChain.EMPTY, 1f, 1f, null)

    @Volatile
    private var destroyed = false

    private var legacyProcessor: LegacyImageFilterProcessor? = null
    private val effectRenderer: ImageFilterEffectRenderer = ImageFilterEffectRendererFactory.create(imageView)
    /**
     * Written only by an update that changes state; it keeps its value until the next such update.
     */
    private var sourceReloadRequired = false

    val requiresSourceReload: Boolean
        get() = sourceReloadRequired

    /**
     * Reads the current state, so its answer changes as soon as update swaps in the new state.
     */
    val usesLegacyPreprocessing: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !state.chain.isEmpty()

    // The source must be reloaded when legacy preprocessing was active before or is active now.
    @Synchronized
    fun update(
        newChain: ImageFilterChain,
        newScaleX: Float,
        newScaleY: Float,
    ): Boolean {
        // The tint is carried over unchanged because only updateTint changes it.
        val next = State(newChain, newScaleX, newScaleY, state.tintColor)
        if (state == next) {
            return false
        }
        // Read before the swap, so it describes the old state, while the second read below
        // describes the new one. Example on API 30: a non-empty chain set to empty gives true,
        // then false, so a reload is still required to drop the filtered pixels.
        val needsReload = usesLegacyPreprocessing
        state = next
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            sourceReloadRequired = needsReload || usesLegacyPreprocessing
        } else {
            sourceReloadRequired = false
        }
        effectRenderer.apply(chain = next.chain, scaleX = next.scaleX, scaleY = next.scaleY)
        return true
    }

    @Synchronized
    fun updateTint(newTintColor: Int?): Boolean {
        if (state.tintColor == newTintColor) {
            return false
        }
        state = state.copy(tintColor = newTintColor)
        return true
    }

    fun process(
        source: Bitmap,
        bitmapPool: BitmapPool? = null,
        bitmapScaleX: Float = 1f,
        bitmapScaleY: Float = 1f,
    ): Bitmap {
        if (destroyed) return source
        // Local copy so chain, scale and tint all come from one snapshot even if update runs at
        // the same time.
        val state = state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
            state.chain.isEmpty()
        ) {
            return source
        }
        val processor = getLegacyProcessor() ?: return source
        return processor.process(
            source = source,
            chain = state.chain,
            scaleX = state.scaleX * bitmapScaleX,
            scaleY = state.scaleY * bitmapScaleY,
            bitmapPool = bitmapPool,
            tintColor = state.tintColor,
        )
    }

    fun glideTransformation(scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER): LegacyImageFilterTransformation? {
        if (destroyed) return null
        val state = state
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                null
            }

            state.chain.isEmpty() -> {
                null
            }

            else -> {
                val processor =
                    getLegacyProcessor()
                        ?: return null
                LegacyImageFilterTransformation(
                    processor = processor,
                    chain = state.chain,
                    scaleX = state.scaleX,
                    scaleY = state.scaleY,
                    tintColor = state.tintColor,
                    scaleType = scaleType,
                )
            }
        }
    }

    /**
     * Only the first call tears anything down; later calls return early inside the lock.
     */
    fun destroy() {
        val legacyProcessor: LegacyImageFilterProcessor?
        synchronized(this) {
            if (destroyed) return
            destroyed = true
            legacyProcessor = this.legacyProcessor
            this.legacyProcessor = null
        }
        // Clearing the renderer and destroying the processor run outside the lock, on the
        // reference taken inside it.
        effectRenderer.clear()
        legacyProcessor?.destroy()
    }

    @Synchronized
    private fun getLegacyProcessor(): LegacyImageFilterProcessor? {
        // Blocks creating a processor after destroy, so process then returns its source unchanged.
        if (destroyed) return null
        return legacyProcessor ?: LegacyImageFilterProcessor(imageView.context).also {
            legacyProcessor = it
        }
    }
}
