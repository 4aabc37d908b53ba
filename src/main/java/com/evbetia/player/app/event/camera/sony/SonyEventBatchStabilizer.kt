/*
 * Smooths camera event-type outcomes by splitting each reported list into two channels,
 * group-count events (matched by prefix) and all other events, and keeping a time window of
 * samples per channel. Each addOutcome call stamps one sample into both channels, drops samples
 * older than the window, then takes a majority vote per channel. A channel emits its winning
 * events only when the vote meets the sample and confidence minimums and either the winner changed
 * or the repeat cooldown has passed. Both channels' buffers and emit state persist in the instance
 * across calls, and the config and clock are read anew on every call.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.util.time.TimeProvider

class SonyEventBatchStabilizer(
    private val configProvider: () -> SonyStabilizationConfig = { SonyStabilizationConfig() },
    private val elapsedClock: () -> Long = { TimeProvider.elapsedRealtime() }
) {
    data class Result(
        val category: ChannelSnapshot,
        val groupCount: ChannelSnapshot,
        val emittedEvents: List<String>,
        val windowMs: Long,
        val repeatCooldownMs: Long,
        val windowStartElapsedMs: Long,
        val windowEndElapsedMs: Long
    )

    data class ChannelSnapshot(
        val stabilizedKey: String,
        val stabilizedEvents: List<String>,
        val totalSamples: Int,
        val winnerCount: Int,
        val confidence: Double,
        val distribution: Map<String, Int>
    )

    // Returns null unless at least one channel emits; the window start is the earliest sample
    // still buffered in either channel after pruning.
    fun addOutcome(eventTypes: List<String>): Result? {
        val now = elapsedClock()
        val currentConfig = getConfig()

        /**
         * An outcome with no events for a channel still adds a sample under that channel's empty
         * key, so "nothing seen" competes in the vote.
         */
        addSample(
            state = categoryState,
            events = categoryEvents(eventTypes),
            now = now,
            currentConfig = currentConfig
        )
        addSample(
            state = groupCountState,
            events = groupCountEvents(eventTypes),
            now = now,
            currentConfig = currentConfig
        )

        /**
         * evaluate updates each channel's stable key and last emit time, so it must run exactly
         * once per channel per outcome.
         */
        val categoryEvaluation = evaluate(categoryState, now, currentConfig)
        val groupCountEvaluation = evaluate(groupCountState, now, currentConfig)
        /**
         * Category events always precede group-count events in the combined list.
         */
        val emittedEvents = buildList {
            categoryEvaluation.emittedEvents.takeIf { it.isNotEmpty() }?.let(::addAll)
            groupCountEvaluation.emittedEvents.takeIf { it.isNotEmpty() }?.let(::addAll)
        }
        if (emittedEvents.isEmpty()) {
            return null
        }

        val windowStartCandidates = listOfNotNull(
            categoryState.buffer.firstOrNull()?.receivedElapsedMs,
            groupCountState.buffer.firstOrNull()?.receivedElapsedMs
        )

        return Result(
            category = categoryEvaluation.snapshot,
            groupCount = groupCountEvaluation.snapshot,
            emittedEvents = emittedEvents,
            windowMs = currentConfig.windowMs,
            repeatCooldownMs = currentConfig.repeatCooldownMs,
            windowStartElapsedMs = windowStartCandidates.minOrNull() ?: now,
            windowEndElapsedMs = now
        )
    }

    private fun addSample(
        state: ChannelState,
        events: List<String>,
        now: Long,
        currentConfig: SonyStabilizationConfig
    ) {
        state.buffer += ChannelSample(
            key = toOutcomeKey(events, state.emptyKey),
            events = events.toList(),
            receivedElapsedMs = now
        )
        pruneExpired(state, now, currentConfig)
    }

    private fun evaluate(
        state: ChannelState,
        now: Long,
        currentConfig: SonyStabilizationConfig
    ): ChannelEvaluation {
        val snapshot = snapshot(state) ?: return ChannelEvaluation(emptySnapshot(state), emptyList())
        // Equal confidence passes; with minSamples 3 and threshold 0.6, a winner in 2 of 3 samples
        // (0.667) is stable.
        val isStable = snapshot.totalSamples >= currentConfig.minSamples &&
            !(snapshot.confidence < currentConfig.confidenceThreshold)

        if (!isStable) {
            return ChannelEvaluation(snapshot, emptyList())
        }

        // A new winner is recorded even when it is the empty key, but only a winner with events
        // emits and restarts the cooldown, so a key that returns after an empty spell emits at
        // once.
        if (snapshot.stabilizedKey != state.currentStableKey) {
            state.currentStableKey = snapshot.stabilizedKey
            return if (snapshot.stabilizedEvents.isEmpty()) {
                ChannelEvaluation(snapshot, emptyList())
            } else {
                state.lastEmittedAtMs = now
                ChannelEvaluation(snapshot, snapshot.stabilizedEvents)
            }
        }

        if (snapshot.stabilizedEvents.isEmpty()) {
            return ChannelEvaluation(snapshot, emptyList())
        }

        // Same winner repeats only after the cooldown; with cooldown 2000 and last emit at 10000,
        // now 11500 is silent and 12000 emits.
        if (now - state.lastEmittedAtMs < currentConfig.repeatCooldownMs) {
            return ChannelEvaluation(snapshot, emptyList())
        }

        state.lastEmittedAtMs = now
        return ChannelEvaluation(snapshot, snapshot.stabilizedEvents)
    }

    private fun snapshot(state: ChannelState): ChannelSnapshot? {
        if (state.buffer.isEmpty()) {
            return null
        }

        // Linked maps keep first-seen order, which the tie-break below depends on.
        val counts = linkedMapOf<String, Int>()
        val latestByKey = linkedMapOf<String, ChannelSample>()
        state.buffer.forEach { sample ->
            counts[sample.key] = (counts[sample.key] ?: 0) + 1
            latestByKey[sample.key] = sample
        }

        // Highest count wins; on a tie, the key whose latest sample is not older than the current winner's takes over
        var stabilizedKey = state.emptyKey
        var bestCount = -1
        for ((key, count) in counts) {
            // Example: A(t=1), B(t=2), A(t=3), B(t=4) gives A=2 and B=2; A takes the lead first,
            // then B ties with latest 4 >= 3 and wins. The initial empty key may have no sample,
            // hence Long.MIN_VALUE.
            val bestReceived = latestByKey[stabilizedKey]?.receivedElapsedMs ?: Long.MIN_VALUE
            val received = latestByKey[key]?.receivedElapsedMs ?: Long.MIN_VALUE
            if (count > bestCount || (count == bestCount && received >= bestReceived)) {
                bestCount = count
                stabilizedKey = key
            }
        }
        val stabilizedSample = latestByKey[stabilizedKey]
        val totalSamples = state.buffer.size
        val winnerCount = bestCount.coerceAtLeast(0)

        // The winner's events come from its most recent sample, and confidence is the winner's
        // share of all buffered samples.
        return ChannelSnapshot(
            stabilizedKey = stabilizedKey,
            stabilizedEvents = stabilizedSample?.events.orEmpty(),
            totalSamples = totalSamples,
            winnerCount = winnerCount,
            confidence = if (totalSamples == 0) 0.0 else bestCount.toDouble() / totalSamples.toDouble(),
            distribution = counts.toMap()
        )
    }

    private fun emptySnapshot(state: ChannelState): ChannelSnapshot {
        return ChannelSnapshot(
            stabilizedKey = state.emptyKey,
            stabilizedEvents = emptyList(),
            totalSamples = 0,
            winnerCount = 0,
            confidence = 0.0,
            distribution = emptyMap()
        )
    }

    private fun pruneExpired(
        state: ChannelState,
        now: Long,
        currentConfig: SonyStabilizationConfig
    ) {
        // A sample exactly windowMs old is kept; with windowMs 3000, a sample at 1000 survives at
        // now 4000 and is dropped at 4001.
        state.buffer.removeAll { sample ->
            now - sample.receivedElapsedMs > currentConfig.windowMs
        }
    }

    private fun getConfig(): SonyStabilizationConfig {
        return configProvider()
    }

    // Order matters: the same events reported in another order form a different key and split the
    // vote.
    private fun toOutcomeKey(eventTypes: List<String>, emptyKey: String): String {
        if (eventTypes.isEmpty()) {
            return emptyKey
        }
        return eventTypes.joinToString("|")
    }

    private fun categoryEvents(eventTypes: List<String>): List<String> {
        return eventTypes.filterNot(::isGroupCountEvent)
    }

    private fun groupCountEvents(eventTypes: List<String>): List<String> {
        return eventTypes.filter(::isGroupCountEvent)
    }

    private fun isGroupCountEvent(eventType: String): Boolean {
        // Events are sorted into the group-count channel purely by this name prefix.
        return eventType.startsWith(GROUP_COUNT_PREFIX)
    }

    private data class ChannelSample(
        val key: String,
        val events: List<String>,
        val receivedElapsedMs: Long
    )

    // currentStableKey starts null, so the first stable winner always counts as a change;
    // lastEmittedAtMs is updated only when events are emitted.
    private data class ChannelState(
        val emptyKey: String
    ) {
        val buffer: MutableList<ChannelSample> = mutableListOf()
        var currentStableKey: String? = null
        var lastEmittedAtMs: Long = Long.MIN_VALUE
    }

    private data class ChannelEvaluation(
        val snapshot: ChannelSnapshot,
        val emittedEvents: List<String>
    )

    companion object {
        const val NO_AUDIENCE_KEY = "<none>"
        const val NO_GROUP_COUNT_KEY = "<no-group-count>"
        private const val GROUP_COUNT_PREFIX = "sony-adult-group-"
    }

    // Each channel labels its event-free samples with its own empty key, which is also the
    // snapshot key when its buffer is empty.
    private val categoryState = ChannelState(NO_AUDIENCE_KEY)
    private val groupCountState = ChannelState(NO_GROUP_COUNT_KEY)
}
