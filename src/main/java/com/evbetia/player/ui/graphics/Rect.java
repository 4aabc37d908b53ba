/*
 * A mutable integer rectangle stored as its four edges, with width and height derived from them
 * and value equality over all four edges.
 */
package com.evbetia.player.ui.graphics;

/**
 * An integer rectangle given by its edges; right and bottom are exclusive, as in android.graphics.Rect.
 */
public class Rect {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Example: left 10 and right 30 give width 20; a right edge left of the left edge gives a
     * negative width, which is returned as it is.
     */
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Rect)) return false;
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the edges in the order left, top, right, bottom with the factor 31; int overflow
        // on large edges just wraps around.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
