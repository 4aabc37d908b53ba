/*
 * Video media item that reports MediaType.video and carries a playback volume, defaulting to 0.9,
 * and a loop flag, defaulting to off. Both fields are marked @Expose, so Gson includes them when
 * it is set to serialize only exposed fields. Start and end are fixed at zero for every instance.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;

public class WebVideo extends WebMedia<WebVideo> implements IVideoFile {

    @Expose
    private float soundVolume = 0.9f;

    @Expose
    private boolean isLoopEnabled = false;


    public WebVideo(String labelPrefix, CharSequence url, String cachePrefix) {
        super(labelPrefix, url, cachePrefix);
    }

    public WebVideo(String labelPrefix, CharSequence url, String cachePrefix, String name) {
        super(labelPrefix, url, cachePrefix, name);
    }

    @Override
    public float getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(float soundVolume) {
        this.soundVolume = soundVolume;
    }

    @Override
    public boolean isLoopEnabled() {
        return isLoopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        isLoopEnabled = loopEnabled;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.video;
    }

    @Override
    public float getEnd() {
        return 0f;
    }

    @Override
    public float getStart() {
        return 0f;
    }
}
