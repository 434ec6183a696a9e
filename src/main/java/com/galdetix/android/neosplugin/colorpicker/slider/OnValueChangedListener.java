/*
 * Single-method callback that is handed a float value each time it fires.
 */
package com.galdetix.android.neosplugin.colorpicker.slider;

public interface OnValueChangedListener {

    void onValueChanged(float value);
}
