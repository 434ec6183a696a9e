package com.galdetix.android.neosplugin.colorpicker;

import android.graphics.Color;

/**
 * One circle of the colour wheel: its centre in view pixels and its HSV colour.
 */
public class ColorCircle {
    private float x;
    private float y;
    private final float[] hsv = new float[3];
    private int color;

    public ColorCircle(float x, float y, float[] hsv) {
        set(x, y, hsv);
    }

    /**
     * Squared distance from this circle's centre to the given point.
     */
    public double sqDist(float x, float y) {
        double dx = this.x - x;
        double dy = this.y - y;
        return dx * dx + dy * dy;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * The circle's own hue, saturation and value array; callers must not change it.
     */
    public float[] getHsv() {
        return hsv;
    }

    /**
     * Opaque ARGB colour of the circle.
     */
    public int getColor() {
        return color;
    }

    /**
     * Moves the circle and copies the first three values of hsv into it.
     */
    public void set(float x, float y, float[] hsv) {
        this.x = x;
        this.y = y;
        System.arraycopy(hsv, 0, this.hsv, 0, 3);
        this.color = Color.HSVToColor(this.hsv);
    }
}
