package com.evbetia.player.model.widget.base.font;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped font family of a creative with the media keys of its styles; an empty key means
 * the style is absent.
 */
public class FontReference {
    @Expose
    public String familyName;
    @Expose
    public String regularKey;
    @Expose
    public String boldKey;
    @Expose
    public String italicKey;
    @Expose
    public String boldItalicKey;
}
