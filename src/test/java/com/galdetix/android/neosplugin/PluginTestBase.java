package com.galdetix.android.neosplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.plugin.NeosPluginLifecycle;
import com.galdetix.android.neosplugin.ui.ParentFragment;
import com.galdetix.app.MapActivity;
import com.galdetix.app.PluginServiceController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the plug-in the way the map host does: the host's map screen, then the plug-in's
 * lifecycle loaded with the host's service controller. Static state of the plug-in and of the
 * host stand-in is cleared first, since one test JVM runs several tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    private static final String[] STATIC_HOLDERS = {
            "com.galdetix.android.neosplugin.objects.SensorMetaDataManager",
            "com.galdetix.android.neosplugin.objects.LocationManager",
            "com.galdetix.android.neosplugin.objects.NeosFileTransferResolver",
            "com.galdetix.android.neosplugin.network.NetworkManager",
            "com.galdetix.android.neosplugin.network.TCPIPAddressManager",
            "com.galdetix.android.neosplugin.utils.NeosUtils",
            "com.galdetix.android.neosplugin.ui.NEOSPreferenceFragment",
            "com.galdetix.android.neosplugin.ui.CameraSetupFragment",
            "com.galdetix.android.ipc.AtakBroadcast",
            "com.galdetix.comms.CommsMapComponent",
            "com.galdetix.android.video.VideoDropDownReceiver",
            "atak.core.mv",
            "atak.core.ud",
            "com.galdetix.app.preferences.ToolsPreferenceFragment",
    };

    protected MapActivity activity;
    protected MapView mapView;
    protected NeosPluginLifecycle plugin;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        for (String name : STATIC_HOLDERS) {
            clearStatics(Class.forName(name));
        }
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        mapView = activity.getMapView();
        prefs = PreferenceManager.getDefaultSharedPreferences(mapView.getContext());
        plugin = new NeosPluginLifecycle(new PluginServiceController(activity));
        plugin.onStart();
        idle();
    }

    @After
    public void stopHost() {
        plugin.onStop();
        idle();
    }

    /** Presses the plug-in's tool on the host toolbar and returns the fragment it shows. */
    protected ParentFragment openPlugin() {
        activity.getTools().get(0).press();
        idle();
        return (ParentFragment) activity.getOpenDropDown().getFragment();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, failing after the given time. The looper's
     * clock moves on with the time waited, so delayed and periodic tasks run as on a device.
     */
    protected void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; ; waited += 50) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (waited > millis) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The first view of the given class in the tree under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Non-final static fields go back to null, static collections and maps are emptied, and so
    // are the collections held by a static final singleton.
    private static void clearStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()
                    || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (!Modifier.isFinal(modifiers)) {
                field.set(null, null);
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value != null && value.getClass() == type) {
                for (Field member : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(member.getModifiers())) {
                        member.setAccessible(true);
                        Object held = member.get(value);
                        if (held instanceof Collection) {
                            ((Collection<?>) held).clear();
                        }
                    }
                }
            }
        }
    }
}
