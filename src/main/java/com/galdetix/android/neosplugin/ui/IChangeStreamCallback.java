/*
 * Callback contract for a stream change and for a sensor chosen by serial number.
 */
package com.galdetix.android.neosplugin.ui;

public interface IChangeStreamCallback {

    void onChangeStreamCallback();
    void onSensorSelected(String serialNum);

}
