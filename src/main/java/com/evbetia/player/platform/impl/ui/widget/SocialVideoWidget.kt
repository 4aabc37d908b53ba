/*
 * Social post widget whose model is a SocialVideo.
 */
package com.evbetia.player.platform.impl.ui.widget

import com.evbetia.player.model.widget.base.SocialVideo

class SocialVideoWidget : SocialWidgetBase<SocialVideo>() {
}
