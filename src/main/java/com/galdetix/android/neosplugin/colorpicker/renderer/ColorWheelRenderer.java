/*
 * Contract for a color wheel renderer: it takes its options through initWith, draws, and exposes
 * its ColorCircle list and options.
 */
package com.galdetix.android.neosplugin.colorpicker.renderer;

import com.galdetix.android.neosplugin.colorpicker.ColorCircle;

import java.util.List;

public interface ColorWheelRenderer
{
    float GAP_PERCENTAGE = 0.025f;

    void initWith(ColorWheelRenderOption colorWheelRenderOption);

    void draw();

    List<ColorCircle> getColorCircleList();

    ColorWheelRenderOption getRenderOption();
}
