// Stand-in for the map host's mission package service: builds manifests and records the ones sent.
package atak.core;

import com.galdetix.android.missionpackage.file.MissionPackageManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class mv {

    // Every manifest sent, in order.
    public static final List<MissionPackageManifest> sent =
            Collections.synchronizedList(new ArrayList<>());

    private mv() {
    }

    public static MissionPackageManifest a(String title, boolean flag1, boolean flag2,
            String onReceiveAction) {
        return new MissionPackageManifest();
    }

    public static boolean a(MissionPackageManifest manifest, Class<?> callback, boolean flag) {
        sent.add(manifest);
        return true;
    }
}
