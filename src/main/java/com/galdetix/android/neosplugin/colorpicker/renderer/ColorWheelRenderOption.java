/*
 * A holder of public rendering parameters and a target Canvas, filled in field by field after the
 * empty constructor runs.
 */
package com.galdetix.android.neosplugin.colorpicker.renderer;

import android.graphics.Canvas;

public class ColorWheelRenderOption {
    public float maxRadius;
    public float strokeWidth;
    public int density;
    public float cSize;
    public float alpha;
    public float lightness;
    public Canvas targetCanvas;

    public ColorWheelRenderOption(){

    }

}
