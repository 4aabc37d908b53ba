/*
 * Wraps a new ImageView built from the given context in a Glide-backed bridge, exposed as
 * IFileImageView.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.content.Context
import android.widget.ImageView
import com.evbetia.player.ui.view.IFileImageView

class GlideFileImageView(context: Context) {

    val fileImageViewBridge: IFileImageView = GlideFileImageViewBridge(ImageView(context))
}
