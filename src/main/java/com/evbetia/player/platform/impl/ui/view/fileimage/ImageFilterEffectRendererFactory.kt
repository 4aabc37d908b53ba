/*
 * Chooses an ImageView's filter renderer by SDK level: Android S (API 31) and above get the API 31
 * renderer, older versions the no-op one.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.os.Build
import android.widget.ImageView

internal object ImageFilterEffectRendererFactory {

  fun create(imageView: ImageView): ImageFilterEffectRenderer {

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Api31ImageFilterRenderer(imageView)
    } else {
      NoOpImageFilterEffectRenderer
    }

  }

}
