package com.galdetix.android.neosplugin.adapters;

import java.io.File;

/**
 * Allows the the Caller to be notified when an reticle file
 * has been selected
 */
public interface ISelectedReticleFile {

    /**
     * Called to indicate that an reticle file has been selected
     * @param file The reticle file
     */
    void onReticleFileSelected(File file);

}
