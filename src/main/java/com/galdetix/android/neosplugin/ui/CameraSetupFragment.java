/*
 * Lets the user decide where a camera sits on the map, then sends that position over SSH to the
 * camera board along with a location mode, radio IP and update rate. When the view is created it
 * asks the board for its current SA info, and onParseStringArray fills the form from the reply and
 * stores it in shared preferences. A camera marker is placed in one of three ways: by a map tap,
 * from the device's own position, or, in "tw" mode, from the GPS fix a radio check returns.
 * commitCameraSAPosition checks and sends the values, pans the map there and hands the screen back
 * to ParentFragment. Fields such as isManual, point, newLat and newLon carry state between these
 * steps, and initialize must run before onCreateView because the view code uses the map,
 * preferences and SSH helper that it stores.
 */
package com.galdetix.android.neosplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atak.core.ud;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ai;
import com.galdetix.android.maps.aj;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.neosplugin.objects.IOnLocationUpdated;
import com.galdetix.android.neosplugin.objects.LocationManager;
import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.NeosUtils;
import com.galdetix.android.neosplugin.utils.ssh.SSHUtils;
import com.galdetix.android.user.i_2;
import com.galdetix.android.video.b_2;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.MGRSPoint;
import com.galdetix.map.CameraController;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Handles every button click on the screen, receives this screen's own SSH replies, and takes
 * device location updates. Only a few of the SSH callbacks do any work.
 */
public class CameraSetupFragment extends Fragment implements View.OnClickListener, ISSHListener, IOnLocationUpdated {
  private static final String TAG = "CameraSetupFragment";
  /**
   * Static, so it outlives any single fragment instance. The location-mode radio group writes to
   * it, and commitCameraSAPosition reads it to choose a branch.
   */
  private static final NEOSConfs currentNeosPrefs = new NEOSConfs();
  /**
   * Passed as the gsd argument to CameraController after every pan, so each pan ends at the same
   * zoom.
   */
  private static final Double GSD_ZOOM_LEVEL = 0.1;

  /**
   * Set by initialize to this class. The static createCamera1 hands it to persist() because it has
   * no instance to call getClass() on.
   */
  static Class classObj;
  /**
   * Read from the "camera_id" preference in initialize. It is the key for finding or removing the
   * marker, and cameraID + "-neos" is the id of the video connection.
   */
  private static String cameraID;
  RadioButton userBtn;
  /**
   * A listener kept apart from this fragment so that radio-check replies get their own handling.
   * It is built in initialize and passed only to sendCheckRadioCommand.
   */
  ISSHListener checkRadioListener;
  RadioButton twBtn;
  EditText radioIPET;
  TextView radioInfoValue;
  ProgressBar radioInfoPB;
  Button placeCamera1Btn;
  Button commitCamera1Btn;
  Button checkRadioBtn;
  TextView saMGRSValue;
  ProgressBar saMGRSPB;
  ProgressBar cameraSetupPB;
  ScrollView cameraSetupScrollView;
  LinearLayout radioContainer;
  LinearLayout mgrsContainer;
  RadioGroup locationModeGroup;
  /**
   * The last strings given to onLocationUpdated. They stay null until the first update arrives.
   */
  private String selfLat;
  private String selfLon;
  private SSHUtils sshUtil;
  private SharedPreferences sharedPreferences;
  private Context pluginContext;
  private MapView mapView;
  private LayoutInflater pluginInflater;
  /**
   * The marker's latest position, taken from a map tap, the self marker, a radio GPS fix, or the
   * marker at commit time.
   */
  private GeoPoint point;
  private boolean radioHasGPS = false;
  /**
   * newLat and newLon are written by a radio check with a GPS fix or read from the marker in
   * manual mode. newUpdateRate is written only by onParseStringArray, so it is still null in the
   * commit options if no reply with at least ten fields has arrived.
   */
  private String newLat;
  private String newLon;
  private String newLocationMode;
  private String newRadioIP;
  private String newUpdateRate;
  /**
   * Fixed at "tw" and passed to every radio check command.
   */
  private String radioType = "tw";
  private Resources resources;
  private TextView lonTV;
  private TextView mgrsTV;
  private TextView latTV;
  private TextView hasGPStv;
  private LinearLayout convertMGRSContainer;
  private LinearLayout finalLonContainer;
  private LinearLayout finalLatContainer;
  private LinearLayout buttonContainer;
  private LinearLayout positionContainer;
  private LinearLayout coordContainer;
  private EditText latValue;
  private EditText lonValue;
  private EditText mgrsValue;
  private Button autoPlaceCameraBtn;
  private Button panToLocationBtn;

  /**
   * Becomes true only when the manual place button is pressed. It makes commitCameraSAPosition
   * read the marker's position, and commit and auto placement clear it again.
   */
  private boolean isManual = false;
  /**
   * Formats coordinates derived from MGRS to eight decimals, so 34.123456789 becomes
   * "34.12345679". This is the same shape as the "0.00000000" that onLocationUpdated treats as no
   * fix.
   */
  private DecimalFormat df = new DecimalFormat("0.00000000");

  private void back() {
    // The screen is left for good, so it stops taking location updates.
    LocationManager.getInstance().unregisterLocationCallback(this);
    // Builds a new parent screen from the same dependencies this fragment received in initialize.
    ParentFragment pf = new ParentFragment();
    pf.initialize(pluginContext, mapView, pluginInflater, resources,
        sharedPreferences, false);
    mapView.getMapEventDispatcher().b();
    // Removes any camera marker left on the map, so leaving without committing does not leave a
    // stray marker behind.
    am camera1 = mapView.getRootGroup().b(cameraID);
    if (camera1 != null)
      camera1.removeFromGroup();

    // Swaps this fragment out for the parent inside the same container. The later lines of
    // whichever caller invoked back() still run.
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.cameraSetupFragmentContainer, pf);
    ft.commit();
  }

  /**
   * Picks the coordinate source in this order: the marker (isManual), then the radio fix held in
   * newLat and newLon ("tw" mode), then the typed lat/lon fields (any other mode). Outside "user"
   * mode the radio IP must be valid. Each successful path sends a ten-item option array tagged
   * "camSA", pans to the point and calls back(). Each failure shows a toast and returns.
   */
  private void commitCameraSAPosition() {
    am camera1 = mapView.getRootGroup().b(cameraID);
    Log.d(TAG, "commitCameraSAPosition: camera1 = " + camera1);
    Log.d(TAG, "commitCameraSAPosition: cameraID = " + cameraID);
    // This may be null when the preference is missing, and it is passed on to the SSH helper
    // unchanged.
    String cameraURL = sharedPreferences.getString("neos_camera_url", null);
    // With no marker placed, the method returns before anything changes. isManual stays true, so
    // the user can place the marker and commit again.
    if (isManual) {
      if (camera1 == null) {
        mapView.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(mapView.getContext(),
                "Place your camera first",
                Toast.LENGTH_SHORT).show();
          }
        });
        return;
      } else {
        // Uses the marker's own point when it is an ar. Otherwise it falls back to the board
        // coordinates that onParseStringArray stored in preferences.
        if (camera1 instanceof ar) {
          point = ((ar) camera1).getPoint();
          Log.d(TAG, "commitCameraSAPosition: point = " + point);
          newLon = String.valueOf(point.getLongitude());
          newLat = String.valueOf(point.getLatitude());
        } else {
          Log.d(TAG, "camera1 Does not exist");
          newLon =
              sharedPreferences.getString("board_longitude", null);
          newLat =
              sharedPreferences.getString("board_latitude", null);
        }
      }
    }

    // The value comes from the radio group, either from a user tap or from onParseStringArray
    // checking a button, which also fires the group's listener.
    newLocationMode = currentNeosPrefs.getLocationMode();
    newRadioIP = radioIPET.getText().toString();
    // In "user" mode the IP is not checked, so an empty IP gets through here and becomes "none"
    // below.
    if (!currentNeosPrefs.getLocationMode().equals("user")
        && (newRadioIP.equals("") || !NeosUtils.isValidIpAddress(
            newRadioIP))) {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mapView.getContext(),
              "Enter a valid Radio IP",
              Toast.LENGTH_SHORT).show();
        }
      });
    } else {
      // The marker is removed before the coordinates are checked, so a failed check still leaves
      // the map without it.
      if (camera1 != null)
        camera1.removeFromGroup();

      // "none" is the same value onParseStringArray reads in field 8 to mean no IP, so it leaves
      // the IP box empty in that case.
      if (newRadioIP.equals("")) {
        newRadioIP = "none";
      }
      if (isManual) {
        if (!NeosUtils.isValidLatitude(newLat) || !NeosUtils.isValidLongitude(newLon)) {
          mapView.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(mapView.getContext(),
                  "Please enter a valid location",
                  Toast.LENGTH_SHORT).show();
            }
          });
          // Clearing isManual here means a retry without placing the marker again takes one of the
          // other branches.
          isManual = false;
          return;
        }
        // Option layout: 0 is latitude, 1 is longitude, 2 to 6 are the literal "null", 7 is mode,
        // 8 is IP and 9 is update rate. onParseStringArray reads fields 7 to 9 back at the same
        // positions, for example {"34.1","-117.2","null",…,"user","none",null}.
        String[] options = new String[]{newLat, newLon, "null",
            "null", "null", "null", "null", newLocationMode,
            newRadioIP, newUpdateRate};
        // This fragment is the listener, so onCommitValuesStarted hides the form behind the
        // progress bar once sending begins.
        sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA",
            options);
        panZoomCommit(newLat, newLon, GSD_ZOOM_LEVEL);
      } else {
        // In "tw" mode the position is the one the last radio check with a GPS fix put into newLat
        // and newLon.
        if (currentNeosPrefs.getLocationMode().equals("tw")) {
          if (!NeosUtils.isValidLatitude(newLat) || !NeosUtils.isValidLongitude(newLon)) {
            mapView.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(mapView.getContext(),
                    "Please enter a valid location",
                    Toast.LENGTH_SHORT).show();
              }
            });
            isManual = false;
            return;
          }
          String[] options = new String[]{newLat, newLon, "null",
              "null", "null", "null", "null", newLocationMode,
              newRadioIP, newUpdateRate};
          sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA",
              options);
          panZoomCommit(newLat, newLon, GSD_ZOOM_LEVEL);
        } else {
          // The regex removes everything except digits, '-' and '.'. For example "Lat: -33.9"
          // becomes "-33.9".
          String latitudeStr = latValue.getText().toString();
          String longitudeStr = lonValue.getText().toString();
          String latitude = latitudeStr.replaceAll("[^-\\d.]+", "");
          final String longitude =
              longitudeStr.replaceAll("[^-\\d.]+", "");
          if (!NeosUtils.isValidLatitude(latitude) || !NeosUtils.isValidLongitude(longitude)) {
            mapView.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(mapView.getContext(),
                    "Please enter a valid location " + latitude +
                        ",  " + longitude,
                    Toast.LENGTH_SHORT).show();
              }
            });
            isManual = false;
            return;
          }
          String[] options = new String[]{latitude, longitude,
              "null", "null", "null", "null", "null",
              newLocationMode, newRadioIP, newUpdateRate};
          sshUtil.sendCommitSAInfoCommand(cameraURL, this, "camSA",
              options);
          panZoomCommit(latitude, longitude, GSD_ZOOM_LEVEL);
        }
        isManual = false;
        mapView.getMapEventDispatcher().b();
        back();
        // back() has run; the lines after this branch would run it a second time.
        return;
      }
      // Only the manual branch reaches this point, because the other branches return after their
      // own back().
      isManual = false;
      mapView.getMapEventDispatcher().b();
      back();
    }
  }

  /**
   * Makes a marker at pointInfo only when none exists for cameraID. In that case it also replaces
   * any video connection with id cameraID + "-neos" with a new one built from the stored URL, port
   * and camera number, and sets "videoUID" on the builder to that id. An existing marker keeps its
   * position, because pointInfo is used only for a new one. Either way the marker is then
   * persisted with classObj, so initialize must have run first.
   */
  private static void createCamera1(MapView mapView,
      SharedPreferences sharedPreferences,
      GeoPoint pointInfo) {

    am camera1 =
        mapView.a(cameraID);
    if (camera1 == null) {
      i_2.a_2 camBuild =
          new i_2.a_2(pointInfo);
      camBuild.g(false);
      camBuild.e(true);
      camBuild.a("b-m-p-s-p-loc");
      camBuild.e("Neos-" + mapView.getDeviceCallsign());
      camBuild.d(false);
      camBuild.b(cameraID);
      List<b_2> receivers = ud.a().c();
      // Any earlier connection with the same id is removed, so only the one registered below
      // carries that id.
      for (b_2 receiver : receivers) {
        if (receiver.e().equals(cameraID + "-neos")) {
          ud.a().b(receiver);
          Log.d(TAG,
              "Connection exists remove it so we can make sure its up to date");
        }
      }
      String cameraURL = sharedPreferences.getString("neos_camera_url",
          "10.151.53.10");
      String cameraPort = sharedPreferences.getString(
          "neos_camera_port", "8011");
      String cameraNumber = sharedPreferences.getString(
          "neos_selected_camera_number", "neosCam");
      b_2 connection =
          new b_2();
      connection.c(cameraURL);
      connection.a("NeosStream " + cameraNumber);
      connection.d(0);
      connection.a(true);
      connection.c(0);
      connection.a(b_2.a_2.f);
      // Integer.parseInt throws NumberFormatException if the stored port is not numeric. The
      // default "8011" parses to 8011.
      connection.b(Integer.parseInt(cameraPort));
      connection.b(cameraID + "-neos");
      camBuild.a("videoUID", cameraID + "-neos");
      ud.a().a(connection);
      camera1 = camBuild.a();
      if (camera1 instanceof ar)
        camera1.setTitle(cameraNumber);
    }
    ((ar) camera1).persist(mapView.getMapEventDispatcher(),
        null, classObj);
    Log.d(TAG, "created");
  }

  /**
   * Turns a map interaction into a marker position. It moves the existing marker or creates one,
   * copies the coordinates into the fields, and then locks the coordinate fields and the auto
   * button so they cannot drift away from the marker.
   */
  private void handleCamera1Event(ai event) {
    String camId =
        sharedPreferences.getString("camera_id", null);
    am camera1 = mapView.getRootGroup().b(camId);
    // The casts drop the fraction of the event's screen coordinates, so 120.7 becomes 120.
    int x = (int) event.d().x;
    int y = (int) event.d().y;
    // Later steps use point without a null check, so they rely on the get() here returning a
    // point.
    point = mapView.a(x, y).get();
    if (camera1 != null) {
      ((ar) camera1).setPoint(point);
      camera1.refresh(mapView.getMapEventDispatcher(), null,
          this.getClass());
    } else {
      createCamera1(mapView, sharedPreferences, point);
    }
    setLatLonValues(String.valueOf(point.getLatitude()),
        String.valueOf(point.getLongitude()));
    // View changes are posted to the map view. This method is reached from a map event listener.
    mapView.post(new Runnable() {
      @Override
      public void run() {
        mgrsValue.setClickable(false);
        mgrsValue.setFocusable(false);
        mgrsValue.setFocusableInTouchMode(false);
        latValue.setClickable(false);
        latValue.setFocusable(false);
        latValue.setFocusableInTouchMode(false);
        lonValue.setClickable(false);
        lonValue.setFocusable(false);
        lonValue.setFocusableInTouchMode(false);
        // The auto placement button is disabled only here and nothing in this class enables it
        // again, so it stays off for the rest of this view's life.
        autoPlaceCameraBtn.setEnabled(false);
      }
    });
    placeCamera1Btn.setSelected(false);
  }

  /**
   * Works like handleCamera1Event, but takes the self marker's point instead of a tap. It makes
   * the same two dispatcher calls placeCamera1 makes but registers no listener, and it leaves the
   * auto button enabled.
   */
  private void handleEventAuto() {
    mapView.getMapEventDispatcher().a();
    mapView.getMapEventDispatcher().a(false);
    String camId =
        sharedPreferences.getString("camera_id", null);
    am camera1 = mapView.getRootGroup().b(camId);
    point = mapView.getSelfMarker().getPoint();
    if (camera1 != null) {
      ((ar) camera1).setPoint(point);
      camera1.refresh(mapView.getMapEventDispatcher(), null,
          this.getClass());
    } else {
      createCamera1(mapView, sharedPreferences, point);
    }
    setLatLonValues(String.valueOf(point.getLatitude()),
        String.valueOf(point.getLongitude()));
    mapView.post(new Runnable() {
      @Override
      public void run() {
        mgrsValue.setClickable(false);
        mgrsValue.setFocusable(false);
        mgrsValue.setFocusableInTouchMode(false);
        latValue.setClickable(false);
        latValue.setFocusable(false);
        latValue.setFocusableInTouchMode(false);
        lonValue.setClickable(false);
        lonValue.setFocusable(false);
        lonValue.setFocusableInTouchMode(false);
      }
    });
    placeCamera1Btn.setSelected(false);
  }

  /**
   * Checks for empty strings first, then strips each string down to digits, '-' and '.', checks
   * the ranges with NeosUtils, and only then pans and zooms on the map view. Label text such as
   * "Latitude: 34.1" is stripped to "34.1", which is how placeCameraAtSelfPosition can pass its
   * labels directly.
   */
  private void panZoomUpdate(final Double gsd, final String latitude, final String longitude) {
    // A string of letters alone passes this check but is stripped to "" below and is then caught
    // by the range check.
    if (latitude.isEmpty() || longitude.isEmpty()) {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mapView.getContext(),
              "Please enter a valid location",
              Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }
    final String parsedLatitude =
        latitude.replaceAll("[^-\\d.]+", "");
    final String parsedLongitude =
        longitude.replaceAll("[^-\\d.]+", "");
    if (!NeosUtils.isValidLatitude(parsedLatitude) || !NeosUtils.isValidLongitude(parsedLongitude)) {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mapView.getContext(),
              "Please enter a valid location",
              Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }
    // Double.parseDouble runs only after both strings have passed the range checks above.
    mapView.post(new Runnable() {
      @Override
      public void run() {
        CameraController.c_2.a(mapView.getRenderer3(),
            new GeoPoint(
                Double.parseDouble(parsedLatitude),
                Double.parseDouble(parsedLongitude)), true);
        CameraController.c_2.c(mapView.getRenderer3(), gsd,
            true);
      }
    });

  }

  /**
   * Arms a listener for a single interaction. The first click, confirmed click or press on the map
   * or on an item places the marker and then calls the dispatcher's b(). Any other event type is
   * ignored and the listener stays armed. The button stays selected until the handler clears it.
   */
  private void placeCamera1() {
    Log.d(TAG, "placing camera 1");
    placeCamera1Btn.setSelected(true);
    mapView.getMapEventDispatcher().a();
    mapView.getMapEventDispatcher().a(false);
    mapView.getMapEventDispatcher().a(new aj.a_2() {
      @Override
      public void onMapEvent(ai event) {
        if (event.a().equals("item_click") ||
            event.a().equals("item_confirmed_click") ||
            event.a().equals("item_press") ||
            event.a().equals("map_click") ||
            event.a().equals("map_confirmed_click") ||
            event.a().equals("map_press")) {
          Log.d(TAG, "Map Interaction Detected");
          handleCamera1Event(event);
          mapView.getMapEventDispatcher().b();
        }
      }
    });
  }

  /**
   * Both this call and handleEventAuto post updates to the lat/lon fields. The update from
   * handleEventAuto is posted later, so the self marker's point is what the fields end up showing.
   */
  private void placeCameraAtSelfPosition() {
    setLatLonValues(selfLat, selfLon);
    isManual = false;
    handleEventAuto();
    // Pans using the label text from onLocationUpdated. panZoomUpdate strips its "Latitude: " and
    // "Longitude: " prefixes.
    panZoomUpdate(GSD_ZOOM_LEVEL, latTV.getText().toString(),
        lonTV.getText().toString());
    mapView.post(new Runnable() {
      @Override
      public void run() {
        commitCamera1Btn.setEnabled(true);
      }
    });
  }

  /**
   * Must run before onCreateView. It stores the map, inflater, resources and preferences the view
   * code uses, creates the SSH helper with this fragment as listener, reads the camera id, and
   * builds the separate radio-check listener.
   */
  public void initialize(Context pluginContext, MapView mapView, LayoutInflater pluginInflater,
      Resources resources, SharedPreferences sharedPreferences) {
    this.pluginContext = pluginContext;
    this.resources = resources;
    this.mapView = mapView;
    this.pluginInflater = pluginInflater;
    this.sharedPreferences = sharedPreferences;
    this.sshUtil = new SSHUtils(this, this.sharedPreferences);
    cameraID = sharedPreferences.getString("camera_id", null);
    // Handles only the radio check. The status text goes to radioInfoValue, the MGRS text to
    // saMGRSValue, and a GPS fix creates the marker and enables commit.
    checkRadioListener = new ISSHListener() {
      @Override
      public void onCheckConnectionFinished(String response) {
        Log.d(TAG, "onCheckConnectionFinished: ");
        Log.d(TAG, "response : " + response);
        // Reply layout: [0] is status, [1] is the MGRS text, and [2] and [3] are latitude and
        // longitude. For example "Radio Status: X,MGRS: Y,34.1,-117.2" sets newLat to "34.1". When
        // the status is INACTIVE, only [0] is read.
        String[] rsp = response
            .split(",");
        mapView.post(new Runnable() {
          @Override
          public void run() {
            radioInfoValue.setText(rsp[0]);
            // Exact string match, so any other status text is treated as active.
            if (rsp[0].equals("Radio Status: INACTIVE")) {
              radioInfoValue.setTextColor(Color.RED);
              saMGRSValue.setText("MGRS: No Radio Source");
              saMGRSValue.setVisibility(View.VISIBLE);
              saMGRSPB.setVisibility(View.GONE);
              radioHasGPS = false;
            } else {
              radioInfoValue.setTextColor(Color.GREEN);
              radioInfoValue.setVisibility(View.VISIBLE);
              radioInfoPB.setVisibility(View.GONE);
              saMGRSValue.setText(rsp[1]);
              if (rsp[1].equals("MGRS: No GPS Source")) {
                saMGRSValue.setTextColor(Color.RED);
                radioHasGPS = false;
              } else {
                Log.d(TAG,
                    "response array : " + Arrays.toString(rsp));
                saMGRSValue.setTextColor(Color.GREEN);
                newLat = rsp[2];
                newLon = rsp[3];
                radioHasGPS = true;
              }
            }
            // A fix calls createCamera1, which does not move an existing marker. Without a fix,
            // the manual place button appears again as a fallback, since onClick hid it before
            // sending.
            if (radioHasGPS) {
              point =
                  new GeoPoint(Double.parseDouble(newLat),
                      Double.parseDouble(newLon));
              createCamera1(mapView, sharedPreferences, point);
              commitCamera1Btn.setEnabled(true);
            } else {
              placeCamera1Btn.setVisibility(View.VISIBLE);
            }
            // All spinners are cleared whichever branch ran.
            saMGRSValue.setVisibility(View.VISIBLE);
            saMGRSPB.setVisibility(View.GONE);
            radioInfoValue.setVisibility(View.VISIBLE);
            radioInfoPB.setVisibility(View.GONE);
          }
        });

      }

      @Override
      public void onCheckConnectionStarted() {
        Log.d(TAG, "onCheckConnectionStarted: ");
        mapView.post(new Runnable() {
          @Override
          public void run() {
            radioInfoValue.setVisibility(View.GONE);
            radioInfoPB.setVisibility(View.VISIBLE);
            saMGRSValue.setVisibility(View.GONE);
            saMGRSPB.setVisibility(View.VISIBLE);
          }
        });
      }

      @Override
      public void onConnectionIssue() {
        Log.d(TAG, "onConnectionIssue: ");
        mapView.post(new Runnable() {
          @Override
          public void run() {
            radioInfoValue.setText("Failed to Connect to Board");
            radioInfoValue.setTextColor(Color.RED);
            radioInfoValue.setVisibility(View.VISIBLE);
            radioInfoPB.setVisibility(View.GONE);
          }
        });
      }

      // The remaining callbacks are left empty. Only the three above respond to a radio check.
      @Override
      public void onScriptFail(String option, String response) {

      }

      @Override
      public void onParseStringArray(String option, String[] response) {

      }

      @Override
      public void onGetQualityCamera1Value(String response) {

      }

      @Override
      public void onGetQualityCamera2Value(String response) {

      }

      @Override
      public void onGetQualityCamera3Value(String response) {

      }

      @Override
      public void onGetFramerateCamera1Value(String response) {

      }

      @Override
      public void onGetFramerateCamera2Value(String response) {

      }

      @Override
      public void onGetFramerateCamera3Value(String response) {

      }

      @Override
      public void onGetRotateCamera1Value(String response) {

      }

      @Override
      public void onGetRotateCamera2Value(String response) {

      }

      @Override
      public void onGetTextLeftCamera1Value(String response) {

      }

      @Override
      public void onGetTextLeftCamera2Value(String response) {

      }

      @Override
      public void onGetTextLeftCamera3Value(String response) {

      }

      @Override
      public void onGetLTEValue(boolean isOn) {

      }

      @Override
      public void onGetNetworkIpValue(String response) {

      }

      @Override
      public void onGetNetmaskValue(String response) {

      }

      @Override
      public void onGetAuthoritativeDHCPValue(String response) {

      }

      @Override
      public void onChangeQuality1Started() {

      }

      @Override
      public void onChangeQuality1Finished(String response) {

      }

      @Override
      public void onChangeQuality2Started() {

      }

      @Override
      public void onChangeQuality2Finished(String response) {

      }

      @Override
      public void onChangeQuality3Started() {

      }

      @Override
      public void onChangeQuality3Finished(String response) {

      }

      @Override
      public void onChangeFramerate1Started() {

      }

      @Override
      public void onChangeFramerate1Finished(String response) {

      }

      @Override
      public void onChangeFramerate2Started() {

      }

      @Override
      public void onChangeFramerate2Finished(String response) {

      }

      @Override
      public void onChangeFramerate3Started() {

      }

      @Override
      public void onChangeFramerate3Finished(String response) {

      }

      @Override
      public void onChangeRotate1Started() {

      }

      @Override
      public void onChangeRotate1Finished(String response) {

      }

      @Override
      public void onChangeRotate2Started() {

      }

      @Override
      public void onChangeRotate2Finished(String response) {

      }

      @Override
      public void onChangeTextLeftLabel1Started() {

      }

      @Override
      public void onChangeTextLeftLabel1Finished(String response) {

      }

      @Override
      public void onChangeTextLeftLabel2Started() {

      }

      @Override
      public void onChangeTextLeftLabel2Finished(String response) {

      }

      @Override
      public void onChangeTextLeftLabel3Started() {

      }

      @Override
      public void onChangeTextLeftLabel3Finished(String response) {

      }

      @Override
      public void onChangeAuthoritativeDHCPStarted() {

      }

      @Override
      public void onChangeAuthoritativeDHCPFinished(String response) {

      }

      @Override
      public void onChangeLTEStarted() {

      }

      @Override
      public void onChangeLTEFinished(boolean isOn) {

      }

      @Override
      public void onChangeNetworkIpAddressStarted() {

      }

      @Override
      public void onChangeNetworkIpAddressFinished(String response) {

      }

      @Override
      public void onChangeNetmaskStarted() {

      }

      @Override
      public void onChangeNetmaskFinished(String response) {

      }

      @Override
      public void onCommitValuesStarted(String scriptText) {
      }

      @Override
      public void onCheckCurrentNEOSConfsFinished(NEOSConfs nc) {

      }

      @Override
      public void onCheckCurrentNEOSConfsStarted() {

      }
    };
    // Static, so the value from the most recent initialize is the one createCamera1 uses.
    classObj = this.getClass();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back:
        back();
        break;
      // isManual is set before placement so that commit later reads the marker's position.
      case R.id.manually_place_cam_btn:
        isManual = true;
        placeCamera1();
        break;
      case R.id.auto_place_cam_btn:
        placeCameraAtSelfPosition();
        break;
      case R.id.commitCamera1:
        commitCameraSAPosition();
        break;
      case R.id.checkRadioBtn:
        // The IP is checked before anything is sent. The manual place button is hidden until the
        // radio reply decides whether it is needed.
        String newIP = radioIPET.getText().toString();
        if (newIP.equals("")
            || !NeosUtils.isValidIpAddress(newIP)) {
          mapView.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(mapView.getContext(),
                  "Enter a valid IP for the Radio",
                  Toast.LENGTH_SHORT).show();
            }
          });
          return;
        }
        placeCamera1Btn.setVisibility(View.GONE);
        sshUtil.sendCheckRadioCommand(sharedPreferences,
            checkRadioListener, newIP, radioType);
        break;
      // Pans to the typed coordinates. It then falls into default, which only breaks.
      case R.id.pan_btn:
        panZoomUpdate(GSD_ZOOM_LEVEL, latValue.getText().toString(), lonValue.getText().toString());
      default:
        break;
    }
  }

  /**
   * A connection failure on this fragment's own SSH requests, such as the SA info request or a
   * commit, shows a toast and leaves the screen.
   */
  @Override
  public void onConnectionIssue() {
    mapView.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(mapView.getContext(),
            "Could Not Connect to Board.",
            Toast.LENGTH_SHORT).show();
      }
    });
    back();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {

    // Clears whatever the container already shows, so only this view remains in it.
    if (container != null) {
      container.removeAllViews();
    }
    // Paired with the unregister in back(). Updates start arriving as soon as the view is being
    // built.
    LocationManager.getInstance().registerLocationCallback(this);
    // Inflated with the plugin's own inflater rather than the one passed in, with a null root.
    View v =
        pluginInflater.inflate(R.layout.camera_setup_fragment_view,
            null);
    cameraSetupPB = v.findViewById(R.id.cameraSetupProgressBar);
    cameraSetupScrollView = v.findViewById(R.id.scrollViewContainer);
    locationModeGroup = v.findViewById(R.id.locationMode_options);
    userBtn = v.findViewById(R.id.userMode);
    twBtn = v.findViewById(R.id.twMode);
    radioContainer = v.findViewById(R.id.radioContainer);
    radioInfoValue = v.findViewById(R.id.radioInfoValue);
    radioInfoPB = v.findViewById(R.id.radioInfoProgressBar);
    radioIPET = v.findViewById(R.id.radioIPValue);
    checkRadioBtn = v.findViewById(R.id.checkRadioBtn);
    saMGRSValue = v.findViewById(R.id.saMGRSValue);
    saMGRSPB = v.findViewById(R.id.saMGRSProgressBar);
    mgrsContainer = v.findViewById(R.id.mgrsContainer);
    hasGPStv = v.findViewById(R.id.has_gps_tv);
    mgrsTV = v.findViewById(R.id.eud_mgrsTV);
    latTV = v.findViewById(R.id.eud_lat_tv);
    lonTV = v.findViewById(R.id.eud_lon_tv);
    positionContainer = v.findViewById(R.id.lat_lon_container);
    finalLatContainer = v.findViewById(R.id.final_lat_conatiner);
    finalLonContainer = v.findViewById(R.id.final_lon_conatiner);
    convertMGRSContainer = v.findViewById(R.id.mgrs_conatiner);
    buttonContainer = v.findViewById(R.id.btn_container);
    coordContainer = v.findViewById(R.id.coord_container);
    autoPlaceCameraBtn = v.findViewById(R.id.auto_place_cam_btn);
    panToLocationBtn = v.findViewById(R.id.pan_btn);

    latValue = v.findViewById(R.id.latET);
    lonValue = v.findViewById(R.id.lonET);
    mgrsValue = v.findViewById(R.id.mgrsET);

    Button back = v.findViewById(R.id.back);
    placeCamera1Btn = v.findViewById(R.id.manually_place_cam_btn);
    commitCamera1Btn = v.findViewById(R.id.commitCamera1);

    checkRadioBtn.setOnClickListener(this);
    back.setOnClickListener(this);
    placeCamera1Btn.setOnClickListener(this);
    commitCamera1Btn.setOnClickListener(this);
    autoPlaceCameraBtn.setOnClickListener(this);
    panToLocationBtn.setOnClickListener(this);

    latValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });

    // Changes to the longitude field drive the MGRS conversion and the commit button. Edits to
    // latitude alone do not, so lat/lon should be set latitude first, as setLatLonValues does.
    lonValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        final String lat = latValue.getText().toString();
        final String lon = lonValue.getText().toString();

        mapView.post(new Runnable() {
          @Override
          public void run() {
            // A field holding only "." or "-" is skipped as half-typed input. "5" and "-3" still
            // convert. The commit button is enabled whenever both fields are non-empty, even when
            // the MGRS conversion did not run.
            if (!lat.isEmpty() && !lon.isEmpty()) {
              if ((lat.length() != 1 || !(lat.contains(".") || lat.contains("-"))) &&
                  (lon.length() != 1 || !(lon.contains(".") || lon.contains("-")))) {
                if (NeosUtils.isValidLatitude(lat) && NeosUtils.isValidLongitude(lon)) {
                  String mgrs = NeosUtils.getMGRS(lat, lon);
                  mgrsValue.setText(mgrs);
                }
              }
              commitCamera1Btn.setEnabled(true);

            } else {
              commitCamera1Btn.setEnabled(false);
            }
          }
        });
      }
    });

    // Strips MGRS input to upper-case letters and digits. Fifteen characters are formatted as
    // 3-2-5-5 groups and filled into empty lat/lon fields. A 17-character text is flattened back
    // for editing, and any length other than 18 clears lat/lon. The listener is removed only while
    // this method body runs, so the posted edits, which run after it is re-added, come back
    // through this watcher.
    mgrsValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(final Editable editable) {
        final String mgrsFormatted = editable.toString();
        final String input = mgrsFormatted.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
        mgrsValue.removeTextChangedListener(this);
        // For example "33uxp0412345678" becomes "33U XP 04123 45678", which is 18 characters and
        // so matches none of the branches on the next pass.
        if (input.length() == 15) {
          //format for super clean look
          final StringBuilder formattedSB = new StringBuilder();
          formattedSB.append(input.substring(0, 3)).append(' ');
          formattedSB.append(input.substring(3, 5)).append(' ');
          formattedSB.append(input.substring(5, 10)).append(' ');
          formattedSB.append(input.substring(10, 15));
          mapView.post(new Runnable() {
            @Override
            public void run() {
              // When the watcher runs again on its own formatted text, this comparison is false,
              // which stops the loop.
              if (!formattedSB.toString().equals(mgrsValue.getText().toString())) {
                editable.replace(0, editable.length(), formattedSB.toString());
                mgrsValue.setSelection(formattedSB.length());
                // Returns [latitude, longitude]. Each is written only into an empty field, so
                // typed values are kept.
                double[] latLon = NeosUtils.getLatLonFromMGRS(input);
                if (latValue.getText().toString().isEmpty()) {
                  latValue.setText(df.format(latLon[0]));
                }
                if (lonValue.getText().toString().isEmpty()) {
                  lonValue.setText(df.format(latLon[1]));
                }

              }
            }
          });
        } else if (mgrsValue.getText().toString().length() == 17) {
          //format for edit
          final String unformattedMGRS = input.replaceAll("\\s", "");
          mapView.post(new Runnable() {
            @Override
            public void run() {
              editable.replace(0, editable.length(), unformattedMGRS);
              latValue.setText("");
              lonValue.setText("");

            }
          });

        } else if (mgrsValue.getText().toString().length() != 18) {
          mapView.post(new Runnable() {
            @Override
            public void run() {

              latValue.setText("");
              lonValue.setText("");
            }
          });
        }
        mgrsValue.addTextChangedListener(this);
      }

    });

    // With no stored camera URL the screen shows a toast and goes back, but this method still
    // finishes building and returns the view. Otherwise it requests SA info tagged "camSA", whose
    // reply reaches onParseStringArray.
    String camURL =
        sharedPreferences.getString("neos_camera_url", null);
    if (camURL == null) {

      mapView.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mapView.getContext(),
              "Camera URL is not set up yet",
              Toast.LENGTH_SHORT).show();
        }
      });

      back();
    } else {
      sshUtil.sendGetSAInfoCommand(this, "camSA", camURL);
    }

    // Switching modes writes the mode into currentNeosPrefs and swaps the visible sections. "user"
    // shows manual coordinate entry, and "tw" shows the radio IP and check controls.
    locationModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
          case R.id.userMode:
            currentNeosPrefs.setLocationMode("user");
            radioContainer.setVisibility(
                View.GONE);
            checkRadioBtn.setVisibility(
                View.GONE);
            mgrsContainer.setVisibility(
                View.GONE);
            placeCamera1Btn.setVisibility(
                View.VISIBLE);
            positionContainer.setVisibility(
                View.VISIBLE);
            buttonContainer.setVisibility(
                View.VISIBLE);
            finalLatContainer.setVisibility(
                View.VISIBLE);
            finalLonContainer.setVisibility(
                View.VISIBLE);
            convertMGRSContainer.setVisibility(
                View.VISIBLE);
            panToLocationBtn.setVisibility(
                View.VISIBLE);
            coordContainer.setVisibility(View.VISIBLE);

            break;
          case R.id.twMode:
            currentNeosPrefs.setLocationMode("tw");
            radioContainer.setVisibility(
                View.VISIBLE);
            checkRadioBtn.setVisibility(
                View.VISIBLE);
            mgrsContainer.setVisibility(
                View.VISIBLE);
            placeCamera1Btn.setVisibility(
                View.GONE);
            positionContainer.setVisibility(
                View.GONE);
            buttonContainer.setVisibility(
                View.GONE);
            finalLatContainer.setVisibility(
                View.GONE);
            finalLonContainer.setVisibility(
                View.GONE);
            convertMGRSContainer.setVisibility(
                View.GONE);
            panToLocationBtn.setVisibility(
                View.GONE);
            coordContainer.setVisibility(View.GONE);

            break;
        }
      }
    });

    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Called by LocationManager while this view is registered. Only the exact string "0.00000000"
   * for both values counts as no fix, so "0.0" would be shown as a position. In the no-fix case
   * the earlier lat/lon labels are left as they were.
   */
  @Override
  public void onLocationUpdated(String lat, String lon) {
    selfLat = lat;
    selfLon = lon;
    if (selfLat.equals("0.00000000")
        && selfLon.equals("0.00000000")) {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          hasGPStv.setTextColor(Color.parseColor("#FF0000"));
          hasGPStv.setText("NO GPS");
        }
      });
    } else {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          hasGPStv.setText("");
          latTV.setText("Latitude: " + selfLat);
          lonTV.setText("Longitude: " + selfLon);
          String mgrs = NeosUtils.getMGRS(selfLat, selfLon);
          mgrsTV.setText("MGRS: " + mgrs);
        }
      });

    }
  }

  @Override
  public void onScriptFail(String option, String response) {

  }

  /**
   * Acts only on "camSA" replies. An 11-field reply sets the MGRS label from fields 0 and 1,
   * checks the mode button from field 7 (which fires the radio group listener), fills the IP from
   * field 8 unless it is "none", and swaps the spinner for the form. Any reply with at least ten
   * fields stores fields 7 to 9.
   */
  @Override
  public void onParseStringArray(String option, final String[] response) {
    Log.d(TAG, "option: " + option);
    Log.d(TAG, "args: " + Arrays.toString(response));
    Log.d(TAG, "args.length = " + response.length);
    if (option.equals("camSA")) {
      if (response.length == 11) {
        try {
          // When fields 0 and 1 do not parse as numbers, only the MGRS label is skipped and the
          // rest of the reply is still applied.
          final String mgrs = "MGRS: " + new MGRSPoint(Double.parseDouble(response[0]),
              Double.parseDouble(response[1])).toString();
          mapView.post(new Runnable() {
            @Override
            public void run() {
              saMGRSValue.setText(mgrs);
            }
          });
        } catch (NumberFormatException nfe) {
          Log.d(TAG, "Lat Lon is not double");
        }
        mapView.post(new Runnable() {
          @Override
          public void run() {
            if (response[7].equals("user")) {
              userBtn.setChecked(true);
            } else if (response[7].equals("tw")) {
              twBtn.setChecked(true);
            }
            if (!response[8].equals("none")) {
              radioIPET.setText(response[8]);
            }
            cameraSetupScrollView.setVisibility(View.VISIBLE);
            cameraSetupPB.setVisibility(View.GONE);
          }
        });
      }
      // Fields 7 to 9 are read only from a reply that has them.
      if (response.length < 10) {
        return;
      }
      newLocationMode = response[7];
      newRadioIP = response[8];
      newUpdateRate = response[9];
      // Editor.commit() writes synchronously on the calling thread.
      sharedPreferences.edit()
          .putString("location_mode", response[7])
          .putString("radio_ip", response[8])
          .putString("gps_update_rate", response[9]).commit();
      // The board coordinates are stored in "user" mode or when the reply has 11 fields. A
      // 10-field "tw" reply stores only mode, IP and rate. commitCameraSAPosition falls back to
      // these keys.
      if (response[7].equals("user") || response.length == 11) {
        sharedPreferences.edit()
            .putString("board_latitude", response[0])
            .putString("board_longitude", response[1]).commit();
      }
    }
  }

  /**
   * The callbacks from here on are left empty. This screen acts only on SA info, commit start and
   * connection issues.
   */
  @Override
  public void onGetQualityCamera1Value(String response) {

  }

  @Override
  public void onGetQualityCamera2Value(String response) {

  }

  @Override
  public void onGetQualityCamera3Value(String response) {

  }

  @Override
  public void onGetFramerateCamera1Value(String response) {

  }

  @Override
  public void onGetFramerateCamera2Value(String response) {

  }

  @Override
  public void onGetFramerateCamera3Value(String response) {

  }

  @Override
  public void onGetRotateCamera1Value(String response) {

  }

  @Override
  public void onGetRotateCamera2Value(String response) {

  }

  @Override
  public void onGetTextLeftCamera1Value(String response) {

  }

  @Override
  public void onGetTextLeftCamera2Value(String response) {

  }

  @Override
  public void onGetTextLeftCamera3Value(String response) {

  }

  @Override
  public void onGetLTEValue(boolean isOn) {

  }

  @Override
  public void onGetNetworkIpValue(String response) {

  }

  @Override
  public void onGetNetmaskValue(String response) {

  }

  @Override
  public void onGetAuthoritativeDHCPValue(String response) {

  }

  @Override
  public void onChangeQuality1Started() {

  }

  @Override
  public void onChangeQuality1Finished(String response) {

  }

  @Override
  public void onChangeQuality2Started() {

  }

  @Override
  public void onChangeQuality2Finished(String response) {

  }

  @Override
  public void onChangeQuality3Started() {

  }

  @Override
  public void onChangeQuality3Finished(String response) {

  }

  @Override
  public void onChangeFramerate1Started() {

  }

  @Override
  public void onChangeFramerate1Finished(String response) {

  }

  @Override
  public void onChangeFramerate2Started() {

  }

  @Override
  public void onChangeFramerate2Finished(String response) {

  }

  @Override
  public void onChangeFramerate3Started() {

  }

  @Override
  public void onChangeFramerate3Finished(String response) {

  }

  @Override
  public void onChangeRotate1Started() {

  }

  @Override
  public void onChangeRotate1Finished(String response) {

  }

  @Override
  public void onChangeRotate2Started() {

  }

  @Override
  public void onChangeRotate2Finished(String response) {

  }

  @Override
  public void onChangeTextLeftLabel1Started() {

  }

  @Override
  public void onChangeTextLeftLabel1Finished(String response) {

  }

  @Override
  public void onChangeTextLeftLabel2Started() {

  }

  @Override
  public void onChangeTextLeftLabel2Finished(String response) {

  }

  @Override
  public void onChangeTextLeftLabel3Started() {

  }

  @Override
  public void onChangeTextLeftLabel3Finished(String response) {

  }

  @Override
  public void onChangeAuthoritativeDHCPStarted() {

  }

  @Override
  public void onChangeAuthoritativeDHCPFinished(String response) {

  }

  @Override
  public void onChangeLTEStarted() {

  }

  @Override
  public void onChangeLTEFinished(boolean isOn) {

  }

  @Override
  public void onChangeNetworkIpAddressStarted() {

  }

  @Override
  public void onChangeNetworkIpAddressFinished(String response) {

  }

  @Override
  public void onChangeNetmaskStarted() {

  }

  @Override
  public void onChangeNetmaskFinished(String response) {

  }

  @Override
  public void onCheckConnectionStarted() {

  }

  /**
   * Hides the form behind the progress bar. commitCameraSAPosition calls back() right after
   * sending, so the screen is replaced rather than shown again.
   */
  @Override
  public void onCommitValuesStarted(String scriptText) {
    mapView.post(new Runnable() {
      @Override
      public void run() {
        cameraSetupScrollView.setVisibility(View.GONE);
        cameraSetupPB.setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public void onCheckConnectionFinished(String response) {

  }

  @Override
  public void onCheckCurrentNEOSConfsFinished(NEOSConfs nc) {

  }

  @Override
  public void onCheckCurrentNEOSConfsStarted() {

  }

  /**
   * Performs no checks of its own. Each caller runs the NeosUtils range checks first, so
   * Double.parseDouble receives strings that have already been checked.
   */
  private void panZoomCommit(final String lat, final String lon, final Double gsd) {
    mapView.post(new Runnable() {
      @Override
      public void run() {
        CameraController.c_2.a(mapView.getRenderer3(),
            new GeoPoint(
                Double.parseDouble(lat),
                Double.parseDouble(lon)), true);
        CameraController.c_2.c(mapView.getRenderer3(), gsd,
            true);
      }
    });
  }

  /**
   * Posted so it can be called from map event and SSH callbacks. Latitude is set before longitude,
   * so the longitude watcher sees the new latitude when it computes MGRS and enables commit.
   */
  private void setLatLonValues(final String latitude, final String longitude) {
    mapView.post(new Runnable() {
      @Override
      public void run() {
        latValue.setText(latitude);
        lonValue.setText(longitude);
      }
    });
  }

}
