/*
 * Builds a social widget whose content is a video. A WebVideo child is created from the social
 * data's content URL, sized to the widget, and its cache names are merged into this widget's own.
 * The shared base layout is then initialized with the same arguments.
 */
package com.evbetia.player.model.widget.base

import com.evbetia.player.model.base.MediaType

class SocialVideo(
    rootWidth: Float,
    rootHeight: Float,
    width: Float,
    height: Float,
    layout: ISocialLayout?,
    userLabelText: String?,
    displayLabel: String?,
    cachePrefix: String?,
    data: ISocialData?
) : SocialWidgetModelBase<SocialVideo>(
    rootWidth,
    rootHeight,
    width,
    height,
    layout,
    userLabelText,
    displayLabel,
    cachePrefix,
    data
) {

    override val url: CharSequence?
        get() = data?.contentUrl

    val video: WebVideo

    override val mediaType: MediaType
        get() = MediaType.video

    init {
        // The data!! requires data to be non-null at construction and throws otherwise. The cache
        // entry name is "video." followed by the data id.
        video = WebVideo(displayLabel, data?.contentUrl, cachePrefix, "video." + data!!.id)
        // Copying the video's cache names lets cache handling on this widget also cover the
        // child's files.
        this.cacheNames.addAll(video.cacheNames)
        video.width = width
        video.height = height
        this.children.add(video)

        initBaseLayout(
            rootWidth,
            rootHeight,
            width,
            height,
            layout,
            userLabelText,
            displayLabel,
            cachePrefix,
            data
        )
    }
}
