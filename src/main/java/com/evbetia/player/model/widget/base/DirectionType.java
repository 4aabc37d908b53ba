package com.evbetia.player.model.widget.base;

/**
 * Screen direction of a movement (rolling text, shape arrows).
 */
public enum DirectionType {
    UP, DOWN, LEFT, RIGHT
}
