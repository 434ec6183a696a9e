package com.galdetix.android.neosplugin.colorpicker;

/**
 * Callback for the color chosen in the picker dialog.
 */
public interface OnColorSelectedListener
{
    /**
     * Called when the color picker dialog has a color selected.
     *
     * @param selectedColor Color selected on the Color Picker Dialog.
     */
    void onColorSelected(int selectedColor);
}
