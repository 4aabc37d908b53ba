package com.evbetia.player.model.item;

import com.evbetia.player.model.base.IVideoFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Playlist item playing one video file, whole and once.
 */
public class VideoItem extends MediaItem<VideoItem> implements IVideoFile {
    static final String CR_PROPERTY_SOUND_VOLUME = "soundVolume";

    @Override
    public Type getType() {
        return Type.MOVIE;
    }

    /**
     * Volume between 0 and 1 from the creative property soundVolume (percent), or -1 to keep the
     * player's volume.
     */
    @Override
    public float getSoundVolume() {
        String volume = getCreativeProperty(CR_PROPERTY_SOUND_VOLUME);
        if (!StringUtils.isBlank(volume)) {
            try {
                return Float.parseFloat(volume.trim()) / 100;
            } catch (NumberFormatException e) {
                logWarning("can't parse " + CR_PROPERTY_SOUND_VOLUME + " from " + volume);
            }
        }
        return -1f;
    }

    @Override
    public float getStart() {
        return 0f;
    }

    @Override
    public float getEnd() {
        return 0f;
    }

    @Override
    public boolean isLoopEnabled() {
        return false;
    }
}
