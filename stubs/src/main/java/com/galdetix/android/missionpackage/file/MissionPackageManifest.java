// Stand-in for the map host's mission package manifest: a titled list of files to send.
package com.galdetix.android.missionpackage.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MissionPackageManifest {

    private final String title;
    private final String onReceiveAction;
    private final List<File> files = new ArrayList<>();

    public MissionPackageManifest(String title, String onReceiveAction) {
        this.title = title;
        this.onReceiveAction = onReceiveAction;
    }

    public boolean addFile(File file, String uid) {
        return files.add(file);
    }

    public String getTitle() {
        return title;
    }

    public String getOnReceiveAction() {
        return onReceiveAction;
    }

    public List<File> getFiles() {
        return files;
    }
}
