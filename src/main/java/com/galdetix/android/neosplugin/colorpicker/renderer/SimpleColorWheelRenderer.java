package com.galdetix.android.neosplugin.colorpicker.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galdetix.android.neosplugin.colorpicker.ColorCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderer of the CIRCLE wheel: lays out density rings of filled circles around the centre of
 * the target canvas, the centre ring being one white circle, and draws them.
 */
public class SimpleColorWheelRenderer implements ColorWheelRenderer {
    private final List<ColorCircle> colorCircleList = new ArrayList<>();
    private final Paint circleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = new float[3];
    private ColorWheelRenderOption colorWheelRenderOption = new ColorWheelRenderOption();

    @Override
    public void initWith(ColorWheelRenderOption colorWheelRenderOption) {
        this.colorWheelRenderOption = colorWheelRenderOption;
    }

    /**
     * Lays the circles out again, reusing the list's items, and draws them on targetCanvas.
     * Does nothing while targetCanvas is null.
     */
    @Override
    public void draw() {
        Canvas canvas = colorWheelRenderOption.targetCanvas;
        if (canvas == null) {
            return;
        }
        float centerX = canvas.getWidth() / 2f;
        float centerY = canvas.getHeight() / 2f;
        int density = colorWheelRenderOption.density;
        float maxRadius = colorWheelRenderOption.maxRadius;
        float size = colorWheelRenderOption.cSize;
        int alpha = Math.round(Math.max(0f, Math.min(1f, colorWheelRenderOption.alpha)) * 255);
        int count = 0;

        for (int i = 0; i < density; i++) {
            float p = density > 1 ? (float) i / (density - 1) : 0f;
            float radius = maxRadius * p;
            int total = calcTotalCount(radius, size);

            for (int j = 0; j < total; j++) {
                // Every other ring is turned by half a step, so neighbouring rings interleave.
                double angle = Math.PI * 2 * j / total + (Math.PI / total) * ((i + 1) % 2);
                float x = centerX + (float) (radius * Math.cos(angle));
                float y = centerY + (float) (radius * Math.sin(angle));
                hsv[0] = (float) (angle * 180 / Math.PI);
                hsv[1] = maxRadius > 0 ? radius / maxRadius : 0f;
                hsv[2] = colorWheelRenderOption.lightness;
                circleFill.setColor(Color.HSVToColor(hsv));
                circleFill.setAlpha(alpha);
                canvas.drawCircle(x, y, size - colorWheelRenderOption.strokeWidth, circleFill);

                if (count < colorCircleList.size()) {
                    colorCircleList.get(count).set(x, y, hsv);
                } else {
                    colorCircleList.add(new ColorCircle(x, y, hsv));
                }
                count++;
            }
        }
        while (colorCircleList.size() > count) {
            colorCircleList.remove(colorCircleList.size() - 1);
        }
    }

    @Override
    public List<ColorCircle> getColorCircleList() {
        return colorCircleList;
    }

    @Override
    public ColorWheelRenderOption getRenderOption() {
        return colorWheelRenderOption;
    }

    // Number of circles of the given size that fit on a ring of the given radius, keeping
    // GAP_PERCENTAGE of the ring free; at least one (the centre ring has radius 0).
    private int calcTotalCount(float radius, float size) {
        if (radius <= 0f || size <= 0f) {
            return 1;
        }
        double halfAngle = Math.asin(Math.min(1f, size / radius));
        return Math.max(1, (int) ((1f - GAP_PERCENTAGE) * Math.PI / halfAngle + 0.5f));
    }
}
