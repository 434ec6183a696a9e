/*
 * Pairs a File with a nullable Boolean selection flag.
 */
package com.galdetix.android.neosplugin.objects;

import java.io.File;

public class SelectableFile {

    /**
     * Starts null, so unboxing isSelected() in a condition before setSelected throws
     * NullPointerException.
     */
    private Boolean isSelected;
    private File file;

    public SelectableFile(File file){
        this.file = file;
    }


    public File getFile() {
        return file;
    }


    public Boolean isSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
