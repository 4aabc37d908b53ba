package com.evbetia.player.model.item;

/**
 * Playlist item showing one image file.
 */
public class PhotoItem extends MediaItem<PhotoItem> {

    @Override
    public Type getType() {
        return Type.PHOTO;
    }
}
