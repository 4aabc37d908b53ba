package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums an album widget shows.
 */
public class FacebookAlbumData extends ModelData {

    @Expose
    public List<String> albumIds = new ArrayList<String>();

    /** Photos taken per album. */
    @Expose
    public int limit = 25;

    /** Seconds each photo is shown. */
    @Expose
    public int itemDuration = 10;
}
