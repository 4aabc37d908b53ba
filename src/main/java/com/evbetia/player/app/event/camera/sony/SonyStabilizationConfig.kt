/*
 * Holds validated tuning values for stabilizing Sony camera events, falling back to the companion
 * defaults for any argument left out.
 */
package com.evbetia.player.app.event.camera.sony

/**
 * Stabilization settings for Sony camera events.
 */
data class SonyStabilizationConfig(
    val minSamples: Int = DEFAULT_MIN_SAMPLES,
    val windowMs: Long = DEFAULT_WINDOW_MS,
    val confidenceThreshold: Double = DEFAULT_CONFIDENCE_THRESHOLD,
    val repeatCooldownMs: Long = DEFAULT_REPEAT_COOLDOWN_MS,
) {
    /**
     * An out-of-range value throws IllegalArgumentException at construction, so the default
     * threshold 0.6 passes, and so does 1.0, while 0.0 or 1.5 is rejected.
     */
    init {
        require(minSamples > 0) { "minSamples must be > 0" }
        require(windowMs > 0) { "windowMs must be > 0" }
        require(confidenceThreshold > 0.0 && confidenceThreshold <= 1.0) {
            "confidenceThreshold must be in (0.0, 1.0]"
        }
        require(repeatCooldownMs > 0) { "repeatCooldownMs must be > 0" }
    }

    companion object {
        const val DEFAULT_MIN_SAMPLES = 5
        const val DEFAULT_WINDOW_MS = 5_000L
        const val DEFAULT_CONFIDENCE_THRESHOLD = 0.6
        const val DEFAULT_REPEAT_COOLDOWN_MS = 5_000L
    }
}
