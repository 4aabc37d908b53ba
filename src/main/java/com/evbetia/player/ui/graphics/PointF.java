/*
 * A mutable pair of floats with public fields, compared by value through equals and hashCode.
 */
package com.evbetia.player.ui.graphics;

/**
 * A point (or a size, or a scale pair) in floats, independent of the platform's graphics types.
 */
public class PointF {

    public float x;
    public float y;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Compares with ==, so NaN never matches itself and 0.0 matches -0.0; equals(Object) treats
     * both cases the other way round.
     */
    public final boolean equals(float x, float y) {
        return this.x == x && this.y == y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PointF)) return false;
        PointF p = (PointF) o;
        return Float.compare(p.x, x) == 0 && Float.compare(p.y, y) == 0;
    }

    @Override
    public int hashCode() {
        // floatToIntBits keeps this hash in step with the Float.compare test in equals(Object).
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "PointF(" + x + ", " + y + ")";
    }
}
