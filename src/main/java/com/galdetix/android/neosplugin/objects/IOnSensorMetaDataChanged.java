/*
 * Declares three callbacks, for added, staled and updated, each given only a uid string.
 */
package com.galdetix.android.neosplugin.objects;

public interface IOnSensorMetaDataChanged {

    void onSensorAdded(String uid);

    void onSensorStaled(String uid);

    void onSensorUpdated(String uid);


}
