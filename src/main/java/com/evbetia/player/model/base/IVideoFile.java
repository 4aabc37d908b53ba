package com.evbetia.player.model.base;

/**
 * Video media: play range in seconds (0 for the whole file), volume and looping.
 */
public interface IVideoFile extends IMediaFile {
    float getStart();

    float getEnd();

    float getSoundVolume();

    boolean isLoopEnabled();
}
