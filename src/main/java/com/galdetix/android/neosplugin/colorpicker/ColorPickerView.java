package com.galdetix.android.neosplugin.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.galdetix.android.neosplugin.colorpicker.renderer.ColorWheelRenderOption;
import com.galdetix.android.neosplugin.colorpicker.renderer.ColorWheelRenderer;
import com.galdetix.android.neosplugin.colorpicker.renderer.SimpleColorWheelRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel of colour circles at full lightness and alpha: hue follows the angle around the centre,
 * saturation the distance from it. A touch selects the nearest circle and marks it. The initial
 * colour stays the selected colour until the first touch; its nearest circle is marked.
 */
public class ColorPickerView extends View {

    /**
     * Wheel layouts; CIRCLE is rings of circles around the centre.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private static final float STROKE_DP = 1.5f;
    private static final float MARKER_RATIO = 1.5f;

    private final List<OnColorSelectedListener> colorSelectedListeners = new ArrayList<>();
    private final Paint markerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float strokeWidth;

    private ColorWheelRenderer renderer = new SimpleColorWheelRenderer();
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private ColorCircle currentColorCircle;
    // Holds the drawn wheel; created with the circle layout whenever the view has a size.
    private Bitmap wheelBitmap;

    public ColorPickerView(Context context) {
        super(context);
        strokeWidth = STROKE_DP * getResources().getDisplayMetrics().density
                * (1f + ColorWheelRenderer.GAP_PERCENTAGE);
        markerStroke.setStyle(Paint.Style.STROKE);
        markerStroke.setStrokeWidth(strokeWidth);
        markerStroke.setColor(Color.BLACK);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        switch (wheelType) {
            case CIRCLE:
                renderer = new SimpleColorWheelRenderer();
                break;
        }
        currentColorCircle = null;
        updateColorWheel();
        invalidate();
    }

    /**
     * Number of rings, the centre one included; values below 2 count as 2.
     */
    public void setDensity(int density) {
        this.density = Math.max(2, density);
        updateColorWheel();
        invalidate();
    }

    /**
     * Makes the colour the selected one and marks the circle nearest to it.
     */
    public void setInitialColor(int color) {
        selectedColor = color;
        currentColorCircle = findNearestByColor(color);
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Told the selected colour when the touch is released.
     */
    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateColorWheel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (wheelBitmap == null) {
            updateColorWheel();
            if (wheelBitmap == null) {
                return;
            }
        }
        canvas.drawBitmap(wheelBitmap, 0f, 0f, null);
        if (currentColorCircle != null) {
            float radius = renderer.getRenderOption().cSize * MARKER_RATIO;
            markerFill.setColor(currentColorCircle.getColor());
            canvas.drawCircle(currentColorCircle.getX(), currentColorCircle.getY(), radius, markerFill);
            canvas.drawCircle(currentColorCircle.getX(), currentColorCircle.getY(), radius, markerStroke);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                selectAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (selectAt(event.getX(), event.getY())) {
                    for (OnColorSelectedListener listener : new ArrayList<>(colorSelectedListeners)) {
                        listener.onColorSelected(selectedColor);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // Selects the circle nearest to the point, laying the circles out first if that has not
    // happened yet; false when the view has no size, so there is no circle.
    private boolean selectAt(float x, float y) {
        if (renderer.getColorCircleList().isEmpty()) {
            updateColorWheel();
        }
        ColorCircle nearest = findNearestByPosition(x, y);
        if (nearest == null) {
            return false;
        }
        currentColorCircle = nearest;
        selectedColor = nearest.getColor();
        invalidate();
        return true;
    }

    // Lays the circles out for the current size and density and draws them into wheelBitmap.
    private void updateColorWheel() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (wheelBitmap == null || wheelBitmap.getWidth() != width || wheelBitmap.getHeight() != height) {
            wheelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            wheelBitmap.eraseColor(Color.TRANSPARENT);
        }
        float half = Math.min(width, height) / 2f;
        float maxRadius = half - strokeWidth - half / density;

        ColorWheelRenderOption option = renderer.getRenderOption();
        option.density = density;
        option.maxRadius = maxRadius;
        option.cSize = maxRadius / (density - 1) / 2;
        option.strokeWidth = strokeWidth;
        option.alpha = 1f;
        option.lightness = 1f;
        option.targetCanvas = new Canvas(wheelBitmap);
        renderer.initWith(option);
        renderer.draw();
        currentColorCircle = findNearestByColor(selectedColor);
    }

    private ColorCircle findNearestByPosition(float x, float y) {
        ColorCircle near = null;
        double minDist = Double.MAX_VALUE;
        for (ColorCircle colorCircle : renderer.getColorCircleList()) {
            double dist = colorCircle.sqDist(x, y);
            if (dist < minDist) {
                minDist = dist;
                near = colorCircle;
            }
        }
        return near;
    }

    // Compares colours as points of the hue/saturation disc, the same plane as the wheel.
    private ColorCircle findNearestByColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        double x = hsv[1] * Math.cos(Math.toRadians(hsv[0]));
        double y = hsv[1] * Math.sin(Math.toRadians(hsv[0]));
        ColorCircle near = null;
        double minDist = Double.MAX_VALUE;
        for (ColorCircle colorCircle : renderer.getColorCircleList()) {
            float[] circleHsv = colorCircle.getHsv();
            double dx = x - circleHsv[1] * Math.cos(Math.toRadians(circleHsv[0]));
            double dy = y - circleHsv[1] * Math.sin(Math.toRadians(circleHsv[0]));
            double dist = dx * dx + dy * dy;
            if (dist < minDist) {
                minDist = dist;
                near = colorCircle;
            }
        }
        return near;
    }
}
