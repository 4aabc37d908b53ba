/*
 * Names the two special values, AUTO and OFF, of the renderer setting.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

enum class RollingTextRendererMode {
    AUTO, OFF
}
