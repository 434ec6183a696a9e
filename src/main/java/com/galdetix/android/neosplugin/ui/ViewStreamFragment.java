/*
 * Shows a live MJPEG camera stream on a SurfaceView with a reticle image drawn over it, plus
 * snapshot and record buttons; when initialize is given configureReticle true, buttons that move
 * and scale the reticle are shown instead. initialize must supply the plugin inflater, resources,
 * preferences and map view before onCreateView runs. Once the surface exists, videoStart builds
 * the stream address from preferences and runs StreamReadAsyncTask, which opens the HTTP
 * connection, hands an MjpegInputStream to an MjpegViewThread and starts that thread after
 * connecting. Connection progress is kept in the shared state field and sent as text to
 * MjpegViewHandler, which enables or disables the snapshot and record buttons. onPause stops any
 * recording and tears the stream down on a separate thread, and the next videoStart waits for that
 * teardown. Reticle offsets and scale live in SharedPreferences; confirming copies them to
 * last-known keys and swaps this fragment for a ParentFragment.
 */
package com.galdetix.android.neosplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.network.NetworkManager;
import com.galdetix.android.neosplugin.objects.IOnSensorMetaDataChanged;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.neosplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegCallback;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegViewThread;
import com.galdetix.android.neosplugin.utils.NeosUtils;
import com.galdetix.android.neosplugin.utils.ssh.SSHUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewStreamFragment extends Fragment implements SurfaceHolder.Callback2, View.OnClickListener, ISnapShotCallback, IVideoRecordCallback, IOnSensorMetaDataChanged {

    private static final String TAG = "ViewStreamFragment";
    private boolean isRunning = true;//recording status
    /**
     * UID of the sensor selected when the view was created; onSensorUpdated refreshes status only
     * for this UID. It stays "Unknown" if no sensor was selected at that time.
     */
    private String currentlySelectedUID = "Unknown";

    /**
     * Display modes for setDisplayMode, which writes them to MjpegViewThread's static displayMode;
     * setThread picks SIZE_FIT.
     */
    public static final int SIZE_FIT = 1;
    public static final int SIZE_FULL = 2;

    private SurfaceView surfaceView;
    /**
     * Created lazily by setThread and set back to null by videoStop after the join, so null here
     * means no view thread is alive.
     */
    private MjpegViewThread mjpegViewThread = null;
    private SurfaceHolder surfaceHolder;
    /**
     * Handler passed to videoStart, in practice MjpegViewHandler; both alertState methods do
     * nothing while it is null.
     */
    private Handler handler = null; //mjpeg view handler
    /**
     * Set by the stream task once the response is 200, then closed and cleared either by videoStop
     * or when the view thread reports CONNECTION_ERROR.
     */
    private MjpegInputStream mjpegInputStream = null;

    /**
     * Task from the latest videoStart; videoStop cancels it.
     */
    private StreamReadAsyncTask streamReaderAsyncTask = null;
    private Thread videoStopThread = null; //runs the videoStop that onPause started

    private boolean suspending = false; //set while the stream reader task is connecting
    private TextView videoStatus;
    private ProgressBar progressBar;
    private View view;

    private Context pluginContext;
    private MapView mapView;
    private ImageView reticleView;

    /**
     * Tint for the reticle, read from neos_selected_color with green as the default.
     */
    private int selectedColor;

    //used for recording and snapshots
    private ImageButton snapshotBtn;// snapshot button
    private ImageButton recordStopRecordBtn;// stop record button
    /**
     * Latest connection state. The stream task writes it in the background, videoStop writes it on
     * the stop thread, and the view thread's callback writes it too.
     */
    private State state;

    //Drawables for record and recording stop drawables
    private BitmapDrawable record;
    private BitmapDrawable recordStop;

    //Plugin resources
    private Resources resources;

    // This is for controlling the snapshot button's state
    private static int mediaPlayerCurrentState = 0;
    /**
     * mediaPlayerCurrentState above is static, so every instance of this fragment shares it.
     * MjpegViewHandler sets it to PLAYING on CONNECTED and to STOPPED on STOPPING_PROGRESS, and
     * the snapshot callbacks re-enable the button only while it is PLAYING.
     */
    private static final int MEDIA_PLAYER_STATE_STOPPED = 0;
    private static final int MEDIA_PLAYER_STATE_PREPARED = 1;
    private static final int MEDIA_PLAYER_STATE_PLAYING = 2;

    /**
     * toggleRecord flips currentRecordState at once, before the network request has any result.
     */
    public enum RecorderState { RECORDING, NOTRECORDING}
    private RecorderState currentRecordState = RecorderState.NOTRECORDING;


    private SharedPreferences pluginPrefs;
    private LayoutInflater pluginInflater = null;
    /**
     * True shows the reticle adjustment buttons and hides snapshot and record; false does the
     * opposite. Only onCreateView reads it.
     */
    private boolean configureReticle;

    /**
     * A press held this many milliseconds becomes a long press. After that, the long action
     * repeats about every 10 ms.
     */
    private static final long LONG_PRESS_THRESHOLD = 500L;

    /**
     * Each arrow button has its own handler, pending runnable and long-press flag, so presses on
     * different buttons are tracked separately.
     */
    private final Handler upHandler = new Handler();
    private Runnable longPressRunnableUp;
    private boolean isLongPressUp = false;

    private final Handler downHandler = new Handler();
    private Runnable longPressRunnableDown;
    private boolean isLongPressDown = false;

    private final Handler leftHandler = new Handler();
    private Runnable longPressRunnableLeft;
    private boolean isLongPressLeft = false;

    private final Handler rightHandler = new Handler();
    private Runnable longPressRunnableRight;
    private boolean isLongPressRight = false;

    /**
     * Turns a touch on the up button into either one short step or a repeating long step. DOWN
     * schedules the long-press runnable for 500 ms later. If the finger lifts first, the runnable
     * is removed and one short step runs. If the runnable fires, it keeps rescheduling itself
     * until UP or CANCEL removes it.
     */
    View.OnTouchListener upOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for DOWN, UP and CANCEL consumes the gesture, so the button's own
            // click handling never runs. The short press here takes the place of the click that
            // onClick would otherwise handle.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new runnable for each press. performLongPressActionUp reposts this same
                    // runnable, so removing it on release ends the repetition.
                    longPressRunnableUp = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressUp = true;
                            performLongPressActionUp();
                        }
                    };

                    upHandler.postDelayed(longPressRunnableUp, LONG_PRESS_THRESHOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    upHandler.removeCallbacks(longPressRunnableUp);
                    // If the long press already fired, releasing only stops it; otherwise the
                    // release counts as one short press, a 1-pixel move.
                    if (!isLongPressUp) {
                        performShortPressActionUp();
                    }
                    // Cleared so the next press starts out as a short one.
                    isLongPressUp = false;
                    return true;
                }
                default:
                    return false;
            }
        }
    };

    /**
     * Same scheme as upOnTouchListener, for the down button.
     */
    View.OnTouchListener downOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressRunnableDown = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressDown = true;
                            performLongPressActionDown();
                        }
                    };

                    downHandler.postDelayed(longPressRunnableDown, LONG_PRESS_THRESHOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    downHandler.removeCallbacks(longPressRunnableDown);
                    if (!isLongPressDown) {
                        performShortPressActionDown();
                    }
                    isLongPressDown = false;
                    return true;
                }
                default:
                    return false;
            }
        }
    };

    /**
     * Same scheme as upOnTouchListener, for the left button.
     */
    View.OnTouchListener leftOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressRunnableLeft = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressLeft = true;
                            performLongPressActionLeft();
                        }
                    };

                    leftHandler.postDelayed(longPressRunnableLeft, LONG_PRESS_THRESHOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    leftHandler.removeCallbacks(longPressRunnableLeft);
                    if (!isLongPressLeft) {
                        performShortPressActionLeft();
                    }
                    isLongPressLeft = false;
                    return true;
                }
                default:
                    return false;
            }
        }
    };

    /**
     * Same scheme as upOnTouchListener, for the right button.
     */
    View.OnTouchListener rightOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressRunnableRight = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressRight = true;
                            performLongPressActionRight();
                        }
                    };

                    rightHandler.postDelayed(longPressRunnableRight, LONG_PRESS_THRESHOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    rightHandler.removeCallbacks(longPressRunnableRight);
                    if (!isLongPressRight) {
                        performShortPressActionRight();
                    }
                    isLongPressRight = false;
                    return true;
                }
                default:
                    return false;
            }
        }
    };



    private void performShortPressActionUp() {
        // Perform short press action for up
        reticleUp();
    }

    /**
     * Moves the reticle 5 pixels up, then schedules the same runnable again 10 ms later. This loop
     * runs until the touch listener removes the runnable on UP or CANCEL. Held for 600 ms, the
     * first step lands at 500 ms and roughly ten more follow, so the reticle moves about 55
     * pixels.
     */
    private void performLongPressActionUp() {
        // Perform long press action for up
        reticleLongUp();

        upHandler.postDelayed(longPressRunnableUp, 10);
    }

    private void performShortPressActionDown() {
        // Perform short press action for down
        reticleDown();
    }

    /**
     * Repeating 5-pixel downward step, rescheduled every 10 ms until release.
     */
    private void performLongPressActionDown() {
        // Perform long press action for down
        reticleLongDown();

        downHandler.postDelayed(longPressRunnableDown, 10);
    }

    private void performShortPressActionLeft() {
        // Perform short press action for left
        reticleLeft();
    }

    /**
     * Repeating 5-pixel leftward step, rescheduled every 10 ms until release.
     */
    private void performLongPressActionLeft() {
        // Perform long press action for left
        reticleLongLeft();

        leftHandler.postDelayed(longPressRunnableLeft, 10);
    }

    private void performShortPressActionRight() {
        // Perform short press action for right
        reticleRight();
    }

    /**
     * Repeating 5-pixel rightward step, rescheduled every 10 ms until release.
     */
    private void performLongPressActionRight() {
        // Perform long press action for right
        reticleLongRight();

        rightHandler.postDelayed(longPressRunnableRight, 10);
    }

    /**
     * Sends the current state's string form to the handler. handleMessage runs on the handler's
     * looper thread whichever thread calls this, which lets videoStop on the stop thread update
     * the buttons. state must be non-null here; setupVideoStream gives it DISCONNECTED.
     */
    private void alertState() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            // setObj has to be an Object based
            // hence converted the state to String object()
            msg.obj = state.toString();
            handler.sendMessage(msg);
        }
    }

    /**
     * Creates a view thread only when none exists, so repeated videoStart calls reuse it. The
     * callback is a static field on MjpegViewThread shared by all view threads, and it is
     * installed only when a new thread is created.
     */
    private void setThread() {
        Log.d(TAG, "Setting Thread");
        if (mjpegViewThread == null) {
            mjpegViewThread = new MjpegViewThread(surfaceHolder, surfaceView, this, pluginPrefs);
            setDisplayMode(SIZE_FIT);


            /**
             * Receives the state changes of the MjpegViewThread
             */
            MjpegViewThread.mCallback = new MjpegCallback() {
                // pState is used as an index into State.values(), so it must be a State ordinal;
                // any other value throws ArrayIndexOutOfBoundsException.
                @Override
                public void onStateChange(int pState) {
                    // alerting to know
                    // the live state of the
                    // MjpegViewThread
                    state = State.values()[pState];

                    // On a connection error the stream is closed and dropped. The next videoStop
                    // then has nothing to close, and a new stream task must open a new stream.
                    if (state == State.CONNECTION_ERROR) {
                        if (mjpegInputStream != null) {
                            try {
                                mjpegInputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "onStateChange: ", e);
                            }
                        }
                        mjpegInputStream = null;
                    }

                    alertState();
                }
            };
        }
    }

    /**
     * Registers an anonymous callback on the surface holder, and that callback's surfaceCreated
     * starts the stream once the surface exists. Call this only after view is inflated and
     * progressBar and videoStatus are bound, as onCreateView does.
     */
    private void setupVideoStream(){
        this.surfaceView = view.findViewById(R.id.surfaceView);

        this.surfaceView.setZOrderOnTop(false);

        this.surfaceHolder = surfaceView.getHolder();

        this.surfaceHolder.addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "Surface Created");
                progressBar.setVisibility(View.GONE);
                videoStatus.setText("Video Stream Prepared");
                // videoStart may block here while it joins a stop thread left behind by onPause.
                videoStart(MjpegViewHandler);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mjpegViewThread != null) {
                    // Keeps the view thread's drawing size in step with the surface size.
                    mjpegViewThread.setViewSize(width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {
            }
        });
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // state starts as DISCONNECTED so that alertState has a value to send before any
        // connection attempt.
        state = State.DISCONNECTED;
    }

    /**
     * Disables the button before asking the view thread for a frame, so a second tap can't start
     * another snapshot; onSnapShotDone or onSnapShotError enables it again. Needs a non-null
     * mjpegViewThread, and the button is enabled only after CONNECTED.
     */
    private void snapshot() {
        snapshotBtn.setEnabled(false);
        mjpegViewThread.startSnapShot();
    }

    private void toggleRecord() {
        if(currentRecordState == RecorderState.NOTRECORDING) {
            Log.d(TAG, "Starting Recording");
            currentRecordState = RecorderState.RECORDING;
            // Button and toast changes are posted to the map view so they run on its UI thread,
            // whichever thread called toggleRecord.
            this.mapView.post(new Runnable() {
                @Override
                public void run() {
                    isRunning = true;
                    recordStopRecordBtn.clearColorFilter();
                    recordStopRecordBtn.setImageDrawable(recordStop);
                    Toast.makeText(mapView.getContext(), "Recording Started", Toast.LENGTH_LONG).show();
                }
            });
            // Address and port have no default and may be null; the camera number falls back to
            // neos1. This fragment is passed as the IVideoRecordCallback that receives the
            // outcome.
            String ipAddress = pluginPrefs.getString("neos_camera_url", null);
            String cameraPort = pluginPrefs.getString("neos_camera_port", null);
            String cameraNumber = pluginPrefs.getString("neos_selected_camera_number", "neos1");
            NetworkManager.getInstance().manualRecord(ipAddress, cameraPort, cameraNumber, this);
        }

        else {
            Log.d(TAG, "Stopping Recording");
            // Stopping flips the state first and restores the record icon; the stop request itself
            // takes no camera details.
            currentRecordState = RecorderState.NOTRECORDING;
            this.mapView.post(new Runnable() {
                @Override
                public void run() {
                    isRunning = false;
                    recordStopRecordBtn.setImageDrawable(record);
                }
            });

            NetworkManager.getInstance().manualStopRecord();
        }
    }

    /**
     * Must be called before the fragment's view is created. It stores the plugin context, map
     * view, inflater, resources and preferences, plus the listener used to recover when the view
     * thread can't start.
     */
    public void initialize(Context pluginContext, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences prefs, IChangeStreamCallback listener, boolean configureReticle) {
        this.pluginContext = pluginContext;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.pluginPrefs = prefs;
        this.listener = listener;
        this.configureReticle = configureReticle;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. The four arrow ids also appear here, but those buttons' touch
        // listeners consume every event, so their moves arrive through the short-press path
        // instead.
        switch (v.getId()) {
            case R.id.resetReticleBtn:
                resetReticle();
                break;
            case R.id.confirmReticleBtn:
                confirmReticle();
                break;
            case R.id.snapShot:
                snapshot();
                break;
            case R.id.recordStopRecord:
                toggleRecord();
                break;
            case R.id.upReticle:
                reticleUp();
                break;
            case R.id.downReticle:
                reticleDown();
                break;
            case R.id.leftReticle:
                reticleLeft();
                break;
            case R.id.rightReticle:
                reticleRight();
                break;
            case R.id.downScaleReticleBtn:
                downScaleReticle();
                break;
            case R.id.upScaleReticleBtn:
                upScaleReticle();
                break;
        }
    }

    /**
     * The scale is kept as a float string under neos_scale and changes by 0.01 per press: "1.0"
     * becomes 0.99 and is saved as "0.99". No bound is applied, so repeated presses can take it to
     * zero or below. setScale replaces the whole matrix content with a pure scale, while the
     * reticle's offset is kept separately through setTranslationX and setTranslationY.
     */
    public void downScaleReticle(){
        String lastKnownScale = pluginPrefs.getString("neos_scale", "1.0");
        float lastScale = Float.parseFloat(lastKnownScale);
        float newScale = lastScale - .01f;
        // Modify the image matrix for scaling
        Matrix currentMatrix = reticleView.getMatrix();
        currentMatrix.setScale(newScale, newScale); // Set the new scale for both X and Y axes
        reticleView.setImageMatrix(currentMatrix);
        // commit writes synchronously, so the next press always reads back the value just written.
        pluginPrefs.edit().putString("neos_scale", String.valueOf(newScale)).commit();
    }

    /**
     * Mirror of downScaleReticle that adds 0.01, turning "1.0" into "1.01".
     */
    public void upScaleReticle() {
        String lastKnownScale = pluginPrefs.getString("neos_scale", "1.0");
        float lastScale = Float.parseFloat(lastKnownScale);
        float newScale = lastScale + .01f;
        // Modify the image matrix for scaling
        Matrix currentMatrix = reticleView.getMatrix();
        currentMatrix.setScale(newScale, newScale); // Set the new scale for both X and Y axes
        reticleView.setImageMatrix(currentMatrix);
        pluginPrefs.edit().putString("neos_scale", String.valueOf(newScale)).commit();
    }

    /**
     * Offsets are whole pixels stored as integer strings under neos_translation_x and
     * neos_translation_y; Integer.parseInt throws NumberFormatException on any other form. Up
     * subtracts because screen y grows downward, so from "0" one press gives -1.
     */
    public void reticleUp(){
        String lastKnownYtranslation = pluginPrefs.getString("neos_translation_y", "0");
        int lastYTranslation = Integer.parseInt(lastKnownYtranslation);
        int newYTranslation = lastYTranslation - 1;
        reticleView.setTranslationY(newYTranslation);
        pluginPrefs.edit().putString("neos_translation_y", String.valueOf(newYTranslation)).commit();
    }

    /**
     * Same as reticleUp with a step of 5, used by the repeating long press: -1 becomes -6.
     */
    public void reticleLongUp(){
        String lastKnownYtranslation = pluginPrefs.getString("neos_translation_y", "0");
        int lastYTranslation = Integer.parseInt(lastKnownYtranslation);
        int newYTranslation = lastYTranslation - 5;
        reticleView.setTranslationY(newYTranslation);
        pluginPrefs.edit().putString("neos_translation_y", String.valueOf(newYTranslation)).commit();
    }

    /**
     * Moves down by adding 1 to the stored y offset, so "0" becomes 1.
     */
    public void reticleDown(){
        String lastKnownYtranslation = pluginPrefs.getString("neos_translation_y", "0");
        int lastYTranslation = Integer.parseInt(lastKnownYtranslation);
        int newYTranslation = lastYTranslation + 1;
        reticleView.setTranslationY(newYTranslation);
        pluginPrefs.edit().putString("neos_translation_y", String.valueOf(newYTranslation)).commit();
    }

    /**
     * Long-press step down: adds 5 to the stored y offset.
     */
    public void reticleLongDown(){
        String lastKnownYtranslation = pluginPrefs.getString("neos_translation_y", "0");
        int lastYTranslation = Integer.parseInt(lastKnownYtranslation);
        int newYTranslation = lastYTranslation + 5;
        reticleView.setTranslationY(newYTranslation);
        pluginPrefs.edit().putString("neos_translation_y", String.valueOf(newYTranslation)).commit();
    }

    /**
     * Moves left by subtracting 1 from the stored x offset.
     */
    public void reticleLeft(){
        String lastKnownXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        int lastXTranslation = Integer.parseInt(lastKnownXtranslation);
        int newXTranslation = lastXTranslation - 1;
        reticleView.setTranslationX(newXTranslation);
        pluginPrefs.edit().putString("neos_translation_x", String.valueOf(newXTranslation)).commit();
    }

    /**
     * Long-press step left: subtracts 5 from the stored x offset.
     */
    public void reticleLongLeft(){
        String lastKnownXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        int lastXTranslation = Integer.parseInt(lastKnownXtranslation);
        int newXTranslation = lastXTranslation - 5;
        reticleView.setTranslationX(newXTranslation);
        pluginPrefs.edit().putString("neos_translation_x", String.valueOf(newXTranslation)).commit();
    }

    /**
     * Moves right by adding 1 to the stored x offset.
     */
    public void reticleRight(){
        String lastKnownXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        int lastXTranslation = Integer.parseInt(lastKnownXtranslation);
        int newXTranslation = lastXTranslation + 1;
        reticleView.setTranslationX(newXTranslation);
        pluginPrefs.edit().putString("neos_translation_x", String.valueOf(newXTranslation)).commit();
    }

    /**
     * Long-press step right: adds 5 to the stored x offset.
     */
    public void reticleLongRight(){
        String lastKnownXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        int lastXTranslation = Integer.parseInt(lastKnownXtranslation);
        int newXTranslation = lastXTranslation + 5;
        reticleView.setTranslationX(newXTranslation);
        pluginPrefs.edit().putString("neos_translation_x", String.valueOf(newXTranslation)).commit();
    }

    /**
     * Restores the offsets and scale saved by the last confirmReticle, or 0, 0 and 1.0 if none
     * were saved. It writes them back to the working keys before applying them to the view. The
     * offsets are parsed as floats here, but they were copied from the integer working keys, so
     * the move methods can still parse them later.
     */
    public void resetReticle(){
        String lastKnownXtranslation = pluginPrefs.getString("last_known_x_translation", "0");
        String lastKnownYtranslation = pluginPrefs.getString("last_known_y_translation", "0");
        String lastKnownScale = pluginPrefs.getString("last_known_scale", "1.0");
        pluginPrefs.edit().putString("neos_translation_x", lastKnownXtranslation).commit();
        pluginPrefs.edit().putString("neos_translation_y", lastKnownYtranslation).commit();
        pluginPrefs.edit().putString("neos_scale", lastKnownScale).commit();

        float xTranslation = Float.parseFloat(lastKnownXtranslation);
        float yTranslation = Float.parseFloat(lastKnownYtranslation);
        float newScale = Float.parseFloat(lastKnownScale);

        reticleView.setTranslationX(xTranslation);
        reticleView.setTranslationY(yTranslation);
        Matrix currentMatrix = reticleView.getMatrix();
        currentMatrix.setScale(newScale, newScale); // Set the new scale for both X and Y axes
        reticleView.setImageMatrix(currentMatrix);
    }

    /**
     * Saves the working offsets and scale as the new reset point and marks first_time_configure
     * false. It then replaces this fragment in parentFragmentContainer with a new ParentFragment,
     * initialized with false as its last argument. setRetainInstance keeps this instance across
     * configuration changes. commitAllowingStateLoss lets the swap go through even after state is
     * saved, though such a change may not be restored.
     */
    public void confirmReticle(){
        String currentXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        String currentYtranslation = pluginPrefs.getString("neos_translation_y", "0");
        String currentScale = pluginPrefs.getString("neos_scale", "1.0");
        pluginPrefs.edit().putString("last_known_x_translation", currentXtranslation).commit();
        pluginPrefs.edit().putString("last_known_y_translation", currentYtranslation).commit();
        pluginPrefs.edit().putString("last_known_scale", currentScale).commit();

        pluginPrefs.edit().putBoolean("first_time_configure", false).commit();

        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(this.pluginContext, this.mapView, pluginInflater, this.resources, this.pluginPrefs, false);
        this.setRetainInstance(true);

        // Now replace this fragment with the parent fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace the contents with the new fragment
        transaction.replace(R.id.parentFragmentContainer, parentFragment);

        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any views already in the container are removed before this fragment's view is added.
        if(container != null) {
            container.removeAllViews();
        }

        // Inflated with the plugin's inflater so plugin layouts and ids resolve. initialize must
        // have run first, because pluginInflater, pluginPrefs, resources and mapView are all read here.
        view = pluginInflater.inflate(R.layout.view_stream_fragment_view, null);

        // Inflating with a null root means the layout root's own layout params are not applied
        // here; the fragment manager attaches the returned view.
        progressBar = view.findViewById(R.id.videoProgressBar);
        videoStatus = view.findViewById(R.id.videoStatus);
        snapshotBtn = view.findViewById(R.id.snapShot);
        recordStopRecordBtn = view.findViewById(R.id.recordStopRecord);
        selectedColor = pluginPrefs.getInt("neos_selected_color", Color.GREEN);
        snapshotBtn.setOnClickListener(this);
        // Snapshot and record start disabled; MjpegViewHandler enables them on CONNECTED.
        snapshotBtn.setEnabled(false);
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.record_48_48_red);
        // Both icons are decoded once per view; toggleRecord, enableRecording and disableRecording
        // switch between them.
        record = new BitmapDrawable(icon);
        icon = BitmapFactory.decodeResource(resources, R.drawable.video_record_stop);
        recordStop = new BitmapDrawable(icon);
        recordStopRecordBtn.setOnClickListener(this);
        recordStopRecordBtn.setEnabled(false);
        recordStopRecordBtn.setImageDrawable(record);
        reticleView = view.findViewById(R.id.reticle);

        // The reticle image is a file in NeosUtils' reticle directory, named by neos_reticle_file.
        // If the file is absent, the ImageView keeps what the layout gives it; if it can't be
        // decoded, decodeStream returns null and the image is cleared.
        String reticleFileName = pluginPrefs.getString("neos_reticle_file", "No Reticle.png");

        File file = new File(NeosUtils.getInstance().getReticleDir(), reticleFileName);
        if(file.exists()) {
            Log.d(TAG, "Setting Reticle");
            try(FileInputStream fis = new FileInputStream(file)){
                // Load the image from the file
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                reticleView.setImageBitmap(bitmap);
            }
            catch(IOException e){
                Log.e(TAG, "File Not Found: " + e);
            }
        }

        // Saved offsets and scale are applied at creation, so the reticle reappears where it was
        // left; the offsets must be integer strings.
        String currentXtranslation = pluginPrefs.getString("neos_translation_x", "0");
        String currentYtranslation = pluginPrefs.getString("neos_translation_y", "0");


        int xTranslation = Integer.parseInt(currentXtranslation);
        int yTranslation = Integer.parseInt(currentYtranslation);

        reticleView.setTranslationX(xTranslation);
        reticleView.setTranslationY(yTranslation);

        String currentScale = pluginPrefs.getString("neos_scale", "1.0");
        //Adjusting scale
        float scaleX = Float.parseFloat(currentScale);
        float scaleY = Float.parseFloat(currentScale);

        // Modify the image matrix for scaling
        Matrix currentMatrix = reticleView.getMatrix();
        currentMatrix.setScale(scaleX, scaleY); // Set the new scale for both X and Y axes
        reticleView.setImageMatrix(currentMatrix);

        Button upButton = view.findViewById(R.id.upReticle);
        Button downButton = view.findViewById(R.id.downReticle);
        Button leftButton = view.findViewById(R.id.leftReticle);
        Button rightButton = view.findViewById(R.id.rightReticle);
        ImageButton confirmButton = view.findViewById(R.id.confirmReticleBtn);
        Button resetButton = view.findViewById(R.id.resetReticleBtn);
        Button downScaleButton = view.findViewById(R.id.downScaleReticleBtn);
        Button upScaleButton = view.findViewById(R.id.upScaleReticleBtn);

        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        downScaleButton.setOnClickListener(this);
        upScaleButton.setOnClickListener(this);

        // On these four buttons the touch listeners handle presses themselves, in place of the
        // click listeners set above.
        upButton.setOnTouchListener(upOnTouchListener);
        downButton.setOnTouchListener(downOnTouchListener);
        leftButton.setOnTouchListener(leftOnTouchListener);
        rightButton.setOnTouchListener(rightOnTouchListener);

        // Configure mode shows only the reticle controls; normal mode shows only snapshot and
        // record.
        if(configureReticle) {
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            downScaleButton.setVisibility(View.VISIBLE);
            upScaleButton.setVisibility(View.VISIBLE);
            snapshotBtn.setVisibility(View.GONE);
            recordStopRecordBtn.setVisibility(View.GONE);
        }
        else{
            upButton.setVisibility(View.GONE);
            downButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            downScaleButton.setVisibility(View.GONE);
            upScaleButton.setVisibility(View.GONE);
            snapshotBtn.setVisibility(View.VISIBLE);
            recordStopRecordBtn.setVisibility(View.VISIBLE);
        }

        // ImageView.setColorFilter with a single color uses SRC_ATOP, so the reticle's opaque
        // pixels are drawn in the chosen color.
        reticleView.setColorFilter(selectedColor);
        // The UID captured here decides which sensor's updates refresh status for the rest of this
        // view's life.
        SensorMetaData sensor = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
        if(sensor != null)
            currentlySelectedUID = sensor.getSensorUID();
        updateStatusValues();
        // Paired with the unregister call in onDestroy.
        SensorMetaDataManager.getInstance().registerSensorMetaDataChangedListener(this);
        // Must come after progressBar and videoStatus are bound, because the surface callback it
        // installs uses them.
        setupVideoStream();
        // Sent each time the view is created, using the plugin preferences.
        SSHUtils.sendSetTimeConfigCommand(pluginPrefs);

        Log.d(TAG, "View Created");
        return view;
    }

    public void onResume(){
        super.onResume();

    }

    @Override
    public void onSensorAdded(String uid) {

    }

    @Override
    public void onSensorStaled(String uid) {

    }

    @Override
    public void onSensorUpdated(String uid) {
        // Updates for any other sensor are ignored.
        if(uid.equals(currentlySelectedUID))
            updateStatusValues();
    }

    /**
     * Runs on the map view's thread and only logs the video address. It looks up the currently
     * selected sensor again, which may no longer match currentlySelectedUID if the selection has
     * changed.
     */
    private void updateStatusValues() {
        this.mapView.post(new Runnable() {
            @Override
            public void run() {
                SensorMetaData sensor = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
                if(sensor != null){
                    Log.d(TAG, "sensor: " + sensor.getVideoAddress());
                }
                else{
                    Log.e(TAG, "Current Sensor is null");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop the Mjpeg thread first
        if (mjpegViewThread != null) {
            // Only asks the view thread to stop and does not join it; the full teardown with join
            // is videoStop, which onPause has already started.
            mjpegViewThread.stopRunning();
        }

        // Unregister the sensor meta data change listener
        SensorMetaDataManager.getInstance().unregisterSensorMetaDataChangedListener(this);
    }


    public void onViewCreated(@NonNull View parentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);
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
    public void onPause(){
        super.onPause();
        // A running recording is stopped before the stream is torn down.
        if(currentRecordState == RecorderState.RECORDING){
            toggleRecord();
        }
        // videoStop blocks in join until the view thread exits, so it runs off the main thread to
        // keep onPause from stalling the UI. videoStart waits for it before starting again.
        videoStopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                videoStop();
            }
        });
        videoStopThread.start();

    }

    public void setDisplayMode(int mode) {
        // Takes effect only while a view thread exists, yet the field it sets is static and so
        // applies to every view thread.
        if (mjpegViewThread != null) MjpegViewThread.displayMode = mode;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Same steps as the size handling in the callback that setupVideoStream installs.
        if (mjpegViewThread != null) {
            mjpegViewThread.setViewSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Log.d(TAG, "Surface Created");
        // Remove the progress bar
        // Remove the loading text
        // Start the mjpeg snapping thread
        // Send Handler and Image Decoder instances to the thread
        // This handler is passed so that the mjpeg thread can query and
        // alert the handler when there's in error in displaying mjpeg stream
        this.progressBar.setVisibility(View.GONE);
        this.videoStatus.setText("Video Stream Prepared");
        videoStart(MjpegViewHandler);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeededAsync(@NonNull SurfaceHolder holder, @NonNull Runnable drawingFinished) {

    }

    public void videoStart(final Handler handler) {
        // Assign the handler
        this.handler = handler;
        String viewAddress = "";

        String cameraNumber = pluginPrefs.getString("neos_selected_camera_number", "neos1");
        if(cameraNumber != null) {
            viewAddress = "Http://" + pluginPrefs.getString("neos_camera_url", null) + ":" + pluginPrefs.getString("neos_camera_port", null);
        }
        else{
            Log.e(TAG, "Selected Camera Preference Is Not Set");
        }
        Log.d(TAG, "Stream url" + viewAddress);
        // A stop that onPause started must finish first, or it would stop the new thread, stream
        // and task.
        if (videoStopThread != null) {
            try {
                // videoStopThread is never cleared, so once that stop has finished this join
                // returns at once.
                videoStopThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error joining stop thread: " + e);
            }
        }
        // While a previous task is still connecting, suspending is true, and this call only
        // replaces the handler without starting a second connection. After a failed connection
        // suspending stays true until videoStop clears it.
        if(!suspending){
            setThread();

            // An AsyncTask can be executed only once, so each start creates a new one.
            streamReaderAsyncTask = new StreamReadAsyncTask();

            streamReaderAsyncTask.execute(viewAddress);
        }
    }

    /**
     * Method:
     * Stop the handlers and reset the state
     */
    public void videoStop() {
        // Runs on the stop thread that onPause starts. The order matters: the view thread is
        // stopped and joined before the stream it reads is closed, and the task is cancelled last.
        Log.d("State : ", "Stop");
        // Set State to STOPPING
        state = State.STOPPING_PROGRESS;
        alertState();
        // Stop the thread
        if (mjpegViewThread != null) {
            mjpegViewThread.stopRunning();

            // The join is retried after an interrupt, so this method never moves on while the view
            // thread is still alive.
            boolean retry = true;
            while (retry) {
                try {
                    mjpegViewThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error joining thread: " + e);
                }
            }

            mjpegViewThread = null;
        }

        // Close the inputStream
        if (mjpegInputStream != null) {
            try {
                mjpegInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing inputStream: " + e);
            }
        }

        mjpegInputStream = null;

        try {
            // cancel(true) interrupts the task's thread if it is still running. If no task was
            // ever created, the NullPointerException is caught below and suspending keeps its
            // value.
            streamReaderAsyncTask.cancel(true);
            suspending = false;
        } catch (Exception e) {
            Log.e(TAG, "Error while cancelling Async Task: " + e);
        }

        // DISCONNECTED follows STOPPING_PROGRESS. The handler only logs it, so the buttons stay
        // disabled until the next CONNECTED.
        state = State.DISCONNECTED;
        alertState();
    }


    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and messages from any thread are handled there. The cases are
     * the strings that state.toString() produces, and any other value is ignored. msg.obj must be
     * non-null.
     */
    public final Handler MjpegViewHandler = new Handler() {

        /**
         * This methods  takes decision to take necessary action
         * on the view of the mjpeg Stream depending upon the state
         * of the same.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d("State : ", msg.obj.toString());
            switch (msg.obj.toString()) {
                case "DISCONNECTED":
                    Log.d(TAG, "Video Stream Disconnected");
                    break;
                case "CONNECTION_PROGRESS":
                    Log.d(TAG, "Video Stream Progess is being made");
                    break;
                case "CONNECTED":
                    Log.d(TAG, "Connected to stream");
                    // CONNECTED is sent from the stream task before the view thread starts, so the
                    // buttons can be enabled slightly before frames are drawn.
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
                    videoStatus.setVisibility(View.GONE);// Hide the loading text
                    enableSnapShots();
                    enableRecording();
                    break;
                case "CONNECTION_ERROR":
                    Log.d(TAG, "Video Stream Connection Error");
                    break;
                case "STOPPING_PROGRESS":
                    Log.d(TAG, "Video Stream Stopping");
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
                    disableSnapShots();
                    disableRecording();
                    break;
            }
        }
    };
    /**
     * Connects to the stream url and hands the input stream to the MjpegViewThread
     */

    public class
    StreamReadAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Same as the fragment's alertState, reading the outer handler and state.
         */
        public void alertState() {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = state.toString();
                handler.sendMessage(msg);
            }
        }

        /**
         * Runs on a background thread with the address in url[0]. Connect and read timeouts are
         * both 5000 ms. getResponseCode performs the request, so a refused or silent camera ends
         * in the catch and reports CONNECTION_ERROR. Only 200 counts as success.
         */
        @Override
        protected Void doInBackground(String... url) {
            try {
                // Update State : Suspending
                suspending = true;

                // Update State : Connection in Progress
                state = State.CONNECTION_PROGRESS;
                alertState();

                Log.d(TAG, "Url: " + url[0]);
                URL newUrl = new URL(url[0]);

                HttpURLConnection httpURLConnection = (HttpURLConnection) newUrl.openConnection();
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                Log.d(TAG, "Response Code: " + httpURLConnection.getResponseCode());

                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Connection Error
                    httpURLConnection.disconnect();
                    state = State.CONNECTION_ERROR;
                    alertState();
                    return null;
                }

                // Update State : Connected
                state = State.CONNECTED;
                alertState();

                //creating an instance of the MjpegInputSteam
                mjpegInputStream = new MjpegInputStream(httpURLConnection.getInputStream());
                mjpegViewThread.setInputStream(mjpegInputStream);
                return null;
            } catch (Exception e) {
                // Every exception ends here, including a malformed address built from a missing
                // preference.
                state = State.CONNECTION_ERROR;
                alertState();
                return null;
            }
        }

        /**
         * Runs on the UI thread and acts only on CONNECTED. Thread.start throws
         * IllegalThreadStateException if that thread was already started; the listener is then
         * asked to rebuild the stream. suspending is cleared only on this connected path.
         */
        @Override
        protected void onPostExecute(Void unused) {
            Log.d(TAG, "Post Executing");
            if (state == State.CONNECTED) {
                // Start Thread
                if (mjpegViewThread != null) {
                    try {
                        mjpegViewThread.start();
                    } catch (IllegalThreadStateException e) {
                        Log.e(TAG, "Illegal Thread State Exception: " + e + "\n Attempting To Recover");
                        listener.onChangeStreamCallback();
                    }
                }
                suspending = false;
            }
        }
    }

    /**
     * Button changes go through mapView.post because the handler's callers may not be on the UI
     * thread.
     */
    private void enableSnapShots() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                  snapshotBtn.setEnabled(true);
            }
        });

    }
    private void disableSnapShots() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                snapshotBtn.setEnabled(false);
            }
        });

    }
    /**
     * Called with the snapshot's date-time text. The button comes back only if the stream is still
     * playing; otherwise a later CONNECTED enables it.
     */
    @Override
    public void onSnapShotDone(final String dateTime){
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(), "Snapshot saved: " + dateTime, Toast.LENGTH_SHORT).show();
                if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING){
                    snapshotBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Same re-enable rule as onSnapShotDone, with a failure message.
     */
    @Override
    public void onSnapShotError(final String dateTime){
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(), "Could not save snapshot: " + dateTime, Toast.LENGTH_SHORT).show();
                if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING){
                    snapshotBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Also resets the icon to record, although currentRecordState is not changed here.
     */
    private void enableRecording() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                recordStopRecordBtn.setEnabled(true);
                recordStopRecordBtn.setImageDrawable(record);
            }
        });
    }
    private void disableRecording() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                recordStopRecordBtn.setEnabled(false);
                recordStopRecordBtn.setImageDrawable(record);
            }
        });
    }
    /**
     * The toast shows the time at which this callback runs, taken from NeosUtils.getDateTime.
     */
    @Override
    public void onVideoRecordingDone() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                String timeStamp = NeosUtils.getDateTime();
                String fileName = NeosUtils.getVideoRecordingsDir() + File.separator + pluginPrefs.getString("neos_selected_camera_number", "neos1");
                Toast.makeText(mapView.getContext(), "Recording saved: " + timeStamp, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posting keeps toggleRecord and the toast on the map view's thread.
     */
    @Override
    public void onVideoRecordingError() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // Back to NOTRECORDING, as a stop press would do, so the next press records again.
                if(currentRecordState == RecorderState.RECORDING){
                    toggleRecord();
                }
                Toast.makeText(mapView.getContext(), "Could not record video", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Recovery listener from initialize; onPostExecute calls it when the view thread can't be
     * started.
     */
    private IChangeStreamCallback listener;

}
