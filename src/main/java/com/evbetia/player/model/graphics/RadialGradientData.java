/*
 * Gradient descriptor whose only addition to its base class is the RadialGradient type string.
 */
package com.evbetia.player.model.graphics;

public class RadialGradientData extends GradientBaseData implements Cloneable {
    public static final String TYPE = "RadialGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
