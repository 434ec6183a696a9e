/*
 * Callback interface that receives one int color value each time it is invoked.
 */
package com.galdetix.android.neosplugin.colorpicker;

public interface OnColorChangedListener
{
    void onColorChanged(int color);
}
