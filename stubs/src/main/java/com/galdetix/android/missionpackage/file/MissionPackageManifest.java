// Stand-in for the map host's mission package manifest: the list of files to send.
package com.galdetix.android.missionpackage.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MissionPackageManifest {

    private final List<File> files = new ArrayList<>();

    public boolean addFile(File file, String uid) {
        return files.add(file);
    }

    public List<File> getFiles() {
        return files;
    }
}
