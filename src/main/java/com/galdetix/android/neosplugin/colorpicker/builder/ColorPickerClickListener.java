package com.galdetix.android.neosplugin.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Receives the dialog, the selected color (the int argument) and the colors picked in the
 * dialog.
 */
public interface ColorPickerClickListener
{
    public void onClick(DialogInterface dialog, int selectedColor,
            Integer[] selectedColors);
}
