/*
 * Renderer types for rolling text, chosen by exact name or automatically.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

enum class RollingTextRendererType {
    OPENGL_SURFACE, BITMAP_SURFACE, BITMAP_TEXTURE, DRAW_SURFACE, DRAW_TEXTURE
}
