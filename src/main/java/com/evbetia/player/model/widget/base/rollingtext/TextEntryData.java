/*
 * A ticker entry that compares equal to another only when id, title, text and date all match. Two
 * entries with the same id but a different text are different. hashCode uses the same four fields,
 * so hash-based collections agree with equals.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.Objects;

/**
 * One entry of a rolling text (ticker line, feed item, tweet): a title and a text.
 */
public class TextEntryData {
    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public Date date;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextEntryData)) {
            return false;
        }
        TextEntryData other = (TextEntryData) o;
        return Objects.equals(id, other.id) && Objects.equals(title, other.title)
                && Objects.equals(text, other.text) && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, text, date);
    }
}
