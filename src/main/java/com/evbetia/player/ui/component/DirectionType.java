/*
 * Lists the four screen directions: up, down, left and right.
 */
package com.evbetia.player.ui.component;

public enum DirectionType {
	UP, DOWN, LEFT, RIGHT

}
