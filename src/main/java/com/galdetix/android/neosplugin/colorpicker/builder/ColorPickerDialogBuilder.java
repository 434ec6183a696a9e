/*
 * Wraps one AlertDialog.Builder and one ColorPickerView, both made in the constructor. Each fluent
 * setter passes its value to either the view or the dialog builder and returns this, so calls can
 * be chained in any order before build. The view sits in a vertical LinearLayout, centred
 * horizontally, with padding above and below. The positive button reads the view's colour only
 * when it is clicked. build creates the dialog but does not show it.
 */
package com.galdetix.android.neosplugin.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.galdetix.android.neosplugin.colorpicker.ColorPickerView;
import com.galdetix.android.neosplugin.colorpicker.OnColorSelectedListener;

/**
 * Builds an AlertDialog holding a ColorPickerView, 280dp square, in a layout made in code.
 */
public class ColorPickerDialogBuilder {
    private static final int WHEEL_SIZE_DP = 280;
    private static final int PADDING_DP = 8;

    private final AlertDialog.Builder builder;
    private final ColorPickerView colorPickerView;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        // Converts dp to pixels with the display density. For example, at density 2.0, 280dp
        // becomes 560 pixels and 8dp becomes 16.
        float scale = context.getResources().getDisplayMetrics().density;
        int wheelSize = Math.round(WHEEL_SIZE_DP * scale);
        int padding = Math.round(PADDING_DP * scale);

        LinearLayout pickerContainer = new LinearLayout(context);
        pickerContainer.setOrientation(LinearLayout.VERTICAL);
        pickerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        pickerContainer.setPadding(0, padding, 0, padding);

        colorPickerView = new ColorPickerView(context);
        // A fixed square size gives the view a width and height above zero once it is laid out.
        // The view needs this to place its circles; with no size it draws nothing.
        pickerContainer.addView(colorPickerView, new LinearLayout.LayoutParams(wheelSize, wheelSize));
        builder.setView(pickerContainer);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * This may be called before the view has a size. When the wheel is first laid out, the view
     * marks the circle nearest this colour again.
     */
    public ColorPickerDialogBuilder initialColor(int initialColor) {
        colorPickerView.setInitialColor(initialColor);
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        colorPickerView.setWheelType(wheelType);
        return this;
    }

    /**
     * The view raises values below 2 to 2.
     */
    public ColorPickerDialogBuilder density(int density) {
        colorPickerView.setDensity(density);
        return this;
    }

    /**
     * The listener is told the colour each time a touch on the wheel is released.
     */
    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        colorPickerView.addOnColorSelectedListener(onColorSelectedListener);
        return this;
    }

    /**
     * The listener gets the dialog, the selected colour and that colour as the only entry of
     * the colour array.
     */
    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener onClickListener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time: this is the colour of the last circle touched, or the
                // initial colour if the wheel was never touched.
                int selectedColor = colorPickerView.getSelectedColor();
                onClickListener.onClick(dialog, selectedColor, new Integer[]{selectedColor});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(text, onClickListener);
        return this;
    }

    public AlertDialog build() {
        return builder.create();
    }
}
