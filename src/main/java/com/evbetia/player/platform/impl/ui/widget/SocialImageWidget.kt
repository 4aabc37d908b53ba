/*
 * Social post widget whose model is a SocialImage.
 */
package com.evbetia.player.platform.impl.ui.widget

import com.evbetia.player.model.widget.base.SocialImage

class SocialImageWidget : SocialWidgetBase<SocialImage>() {

}
