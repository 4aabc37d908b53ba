package com.evbetia.player.model.base;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base of the data objects read with Gson.
 */
public class ModelData {

    /**
     * Data that knows its age overrides this; plain data never expires.
     */
    public boolean isExpired() {
        return false;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
