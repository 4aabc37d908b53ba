package com.evbetia.player.ui.transition;

/**
 * COVER: the new item comes in over the old one; COMPLEX: both items take part in the effect.
 */
public enum TransitionType {
    COVER,
    COMPLEX
}
