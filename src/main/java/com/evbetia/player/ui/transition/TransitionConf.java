/*
 * Holds a transition's duration, default type and skip-video-ready flag in final fields. The
 * nested Builder copies a conf, lets any field be replaced through chained setters and creates a
 * new instance in build, so the conf it was copied from never changes.
 */
package com.evbetia.player.ui.transition;

/**
 * Immutable settings of one transition. Copies are made with DEFAULT.from()...build().
 */
public class TransitionConf {

    /**
     * Duration -1 keeps each transition's own default; the type is COVER, and videos still wait to
     * report ready.
     */
    public static final TransitionConf DEFAULT = new TransitionConf(-1, TransitionType.COVER, false);

    /**
     * Duration in milliseconds; a negative value means the transition's own default.
     */
    public final long duration;
    public final TransitionType defaultType;
    /**
     * When set, a video comes in without waiting to report ready.
     */
    public final boolean isSkipVideoReady;

    public TransitionConf(long duration, TransitionType defaultType, boolean isSkipVideoReady) {
        this.duration = duration;
        this.defaultType = defaultType;
        this.isSkipVideoReady = isSkipVideoReady;
    }

    public Builder from() {
        return new Builder().from(this);
    }

    @Override
    public String toString() {
        return "TransitionConf{duration=" + duration + ", defaultType=" + defaultType
                + ", isSkipVideoReady=" + isSkipVideoReady + "}";
    }

    public static class Builder {
        /**
         * A Builder used without from matches DEFAULT: duration -1, type COVER and skip flag
         * false.
         */
        private long duration = DEFAULT_DURATION;
        private TransitionType defaultType = TransitionType.COVER;
        private boolean isSkipVideoReady;

        private static final long DEFAULT_DURATION = -1;

        public Builder from(TransitionConf conf) {
            // A null conf is ignored, leaving the builder's current values as they were.
            if (conf != null) {
                duration = conf.duration;
                defaultType = conf.defaultType;
                isSkipVideoReady = conf.isSkipVideoReady;
            }
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setDefaultType(TransitionType defaultType) {
            this.defaultType = defaultType;
            return this;
        }

        public Builder setSkipVideoReady(boolean skipVideoReady) {
            this.isSkipVideoReady = skipVideoReady;
            return this;
        }

        public TransitionConf build() {
            // Each call returns a new instance, so one builder can yield several confs.
            return new TransitionConf(duration, defaultType, isSkipVideoReady);
        }
    }
}
