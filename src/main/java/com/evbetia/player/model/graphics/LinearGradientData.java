/*
 * Gradient descriptor whose only addition to its base class is the LinearGradient type string.
 */
package com.evbetia.player.model.graphics;

public class LinearGradientData extends GradientBaseData implements Cloneable {
    public static final String TYPE = "LinearGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
