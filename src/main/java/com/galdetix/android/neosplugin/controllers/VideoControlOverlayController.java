/*
 * Drives an overlay that lets the user move and resize a reticle image and keeps that placement in
 * SharedPreferences. The constructor stores the views and preferences, then setupViews restores
 * the saved offset, scale, image and tint and wires the click and touch listeners. Each movement
 * or scale action reads the current value from preferences, changes it, applies it to the reticle
 * view and writes it straight back, so the next action always starts from the stored value.
 * Confirm copies the current placement into "last known" keys and hides the controls; reset
 * restores the placement from those keys.
 */
package com.galdetix.android.neosplugin.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implements View.OnClickListener itself so setupViews can register this one instance on every
 * button; onClick then dispatches by view id.
 */
public class VideoControlOverlayController implements View.OnClickListener {
    private static final String TAG = "VideoController";

    private View videoControlView;
    private MapView mapView;
    private Context pluginContext;
    private Resources resources;

    private Button rightReticle;
    private Button leftReticle;
    private Button upReticle;
    private Button downReticle;
    private Button upScaleBtn;
    private Button downScaleBtn;
    private ImageButton confirmBtn;
    private Button resetBtn;
    private ImageView reticleView;
    private ImageButton configureBtn;

    /**
     * Holds the reticle state under string keys: translations are integer strings and scale is a
     * float string, e.g. "0", "-5", "1.0".
     */
    private SharedPreferences sharedPreferences;
    /**
     * Read from preferences only in setupViews, defaulting to Color.GREEN, and applied there once
     * at construction.
     */
    private int reticleColor;

    /**
     * Delay in milliseconds between ACTION_DOWN and the first long-press action; a release that
     * comes before it counts as a short press.
     */
    private static final long LONG_PRESS_THRESHOLD = 500; // 500ms is a common threshold for long press

    /**
     * Each direction has its own Handler, runnable and flag, so holds on different arrows never
     * cancel each other. new Handler() binds to the Looper of the thread running the constructor,
     * so the controller must be built on a thread that has one, such as the main thread.
     */
    private final Handler upHandler = new Handler();
    /**
     * Replaced on every ACTION_DOWN; the long-press method reposts this same instance so that
     * removeCallbacks on release stops the repetition.
     */
    private Runnable longPressRunnableUp;
    /**
     * Set once the delayed runnable has fired, so the release that follows does not also trigger a
     * short press.
     */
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
     * All five arguments are stored before setupViews runs, because setupViews reads the
     * preferences and looks up children of videoControlView.
     */
    public VideoControlOverlayController(View videoControlView, MapView mapView,
                                         Context pluginContext, Resources resources,
                                         SharedPreferences sharedPreferences) {
        this.videoControlView = videoControlView;
        this.mapView = mapView;
        this.pluginContext = pluginContext;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        setupViews();
        Log.d(TAG,"Video Controls Setup");
    }

    /**
     * Tells a tap from a hold on the up arrow. ACTION_DOWN schedules the long-press runnable after
     * LONG_PRESS_THRESHOLD; if the release comes first, the runnable is removed and reticleUp
     * moves 1 px, otherwise the runnable keeps moving 5 px every 10 ms until release.
     */
    View.OnTouchListener upOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press detected
                    upHandler.postDelayed(longPressRunnableUp = new Runnable() {
                        @Override
                        public void run() {
                            // Long press detected
                            isLongPressUp = true;
                            performLongPressActionUp();
                        }
                    }, LONG_PRESS_THRESHOLD);
                    // Returning true claims the gesture, so the later UP or CANCEL events for it
                    // are delivered to this listener.
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release detected or press canceled
                    upHandler.removeCallbacks(longPressRunnableUp);
                    if (!isLongPressUp) {
                        // Not a long press, treat as short press
                        performShortPressActionUp();
                    }
                    // Cleared so the next press starts out as a possible short press again.
                    isLongPressUp = false;
                    return true;
            }
            // Other actions such as ACTION_MOVE are not consumed and change nothing.
            return false;
        }
    };

    /**
     * Same tap-versus-hold logic as upOnTouchListener, using the down handler, runnable and flag:
     * a tap adds 1 px to Y, a hold adds 5 px every 10 ms.
     */
    View.OnTouchListener downOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press detected
                    downHandler.postDelayed(longPressRunnableDown = new Runnable() {
                        @Override
                        public void run() {
                            // Long press detected
                            isLongPressDown = true;
                            performLongPressActionDown();
                        }
                    }, LONG_PRESS_THRESHOLD);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release detected or press canceled
                    downHandler.removeCallbacks(longPressRunnableDown);
                    if (!isLongPressDown) {
                        // Not a long press, treat as short press
                        performShortPressActionDown();
                    }
                    isLongPressDown = false;
                    return true;
            }
            return false;
        }
    };

    /**
     * Same logic for the left arrow: a tap subtracts 1 px from X, a hold subtracts 5 px every 10
     * ms.
     */
    View.OnTouchListener leftOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press detected
                    leftHandler.postDelayed(longPressRunnableLeft = new Runnable() {
                        @Override
                        public void run() {
                            // Long press detected
                            isLongPressLeft = true;
                            performLongPressActionLeft();
                        }
                    }, LONG_PRESS_THRESHOLD);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release detected or press canceled
                    leftHandler.removeCallbacks(longPressRunnableLeft);
                    if (!isLongPressLeft) {
                        // Not a long press, treat as short press
                        performShortPressActionLeft();
                    }
                    isLongPressLeft = false;
                    return true;
            }
            return false;
        }
    };

    /**
     * Same logic for the right arrow: a tap adds 1 px to X, a hold adds 5 px every 10 ms.
     */
    View.OnTouchListener rightOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press detected
                    rightHandler.postDelayed(longPressRunnableRight = new Runnable() {
                        @Override
                        public void run() {
                            // Long press detected
                            isLongPressRight = true;
                            performLongPressActionRight();
                        }
                    }, LONG_PRESS_THRESHOLD);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release detected or press canceled
                    rightHandler.removeCallbacks(longPressRunnableRight);
                    if (!isLongPressRight) {
                        // Not a long press, treat as short press
                        performShortPressActionRight();
                    }
                    isLongPressRight = false;
                    return true;
            }
            return false;
        }
    };

    /**
     * Short-press actions move the reticle by one pixel and run once for each release that arrives
     * before the threshold.
     */
    private void performShortPressActionUp() {
        reticleUp();
    }
    private void performShortPressActionDown() {
       reticleDown();
    }
    private void performShortPressActionLeft() {
       reticleLeft();
    }
    private void performShortPressActionRight() {
       reticleRight();
    }
    /**
     * Moves 5 px, then reposts the same runnable after 10 ms, so the step repeats until ACTION_UP
     * or ACTION_CANCEL removes it. Example: a 1 s hold leaves about 500 ms after the threshold,
     * giving about 50 repeats and shifting Y by about 250 px.
     */
    private void performLongPressActionDown() {
        reticleLongDown();
        downHandler.postDelayed(longPressRunnableDown, 10); // Keep performing the action every 10ms
    }
    private void performLongPressActionLeft() {
       reticleLongLeft();
        leftHandler.postDelayed(longPressRunnableLeft, 10); // Keep performing the action every 10ms
    }
    private void performLongPressActionRight() {
        reticleLongRight();
        rightHandler.postDelayed(longPressRunnableRight, 10); // Keep performing the action every 10ms
    }
    private void performLongPressActionUp() {
       reticleLongUp();
        upHandler.postDelayed(longPressRunnableUp, 10); // Keep performing the action every 10ms
    }


    /**
     * Looks up the controls, restores the saved offset and scale onto the reticle, wires the
     * listeners, picks which controls are visible from the first-time flag, and loads the reticle
     * image and tint. Each control found here is used directly, so its id must exist in
     * videoControlView's layout.
     */
    private void setupViews() {
        upReticle = videoControlView.findViewById(R.id.upReticle);
        downReticle = videoControlView.findViewById(R.id.downReticle);
        leftReticle = videoControlView.findViewById(R.id.leftReticle);
        rightReticle = videoControlView.findViewById(R.id.rightReticle);
        downScaleBtn = videoControlView.findViewById(R.id.downScaleReticleBtn);
        upScaleBtn = videoControlView.findViewById(R.id.upScaleReticleBtn);
        confirmBtn = videoControlView.findViewById(R.id.confirmReticleBtn);
        resetBtn = videoControlView.findViewById(R.id.resetReticleBtn);
        configureBtn = videoControlView.findViewById(R.id.configureBtn);
        reticleView = videoControlView.findViewById(R.id.reticle);
        ImageView logoView = videoControlView.findViewById(R.id.logo);



        // Offsets are pixel values stored as integer strings; Integer.parseInt throws
        // NumberFormatException on anything else, such as "2.5".
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        // The Y key is spelled exactly as it stands here in every read and write; code using any
        // other spelling would only ever see the default "0".
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        reticleView.setTranslationX(Integer.parseInt(neosNativeTranslationX));
        reticleView.setTranslationY(Integer.parseInt(neosNativeTranslationY));
        // Scale defaults to "1.0", meaning the image is not scaled.
        String neosNativeScale = sharedPreferences.getString("neos_native_scale", "1.0");
        // Matrix.setScale overwrites the matrix with a uniform scale about the image's top-left
        // corner rather than combining it with earlier contents.
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(Float.parseFloat(neosNativeScale), Float.parseFloat(neosNativeScale));
        reticleView.setImageMatrix(matrix);


        // Clicks on all nine buttons go to onClick; the four arrows also get touch listeners
        // further down.
        upReticle.setOnClickListener(this);
        downReticle.setOnClickListener(this);
        leftReticle.setOnClickListener(this);
        rightReticle.setOnClickListener(this);
        downScaleBtn.setOnClickListener(this);
        upScaleBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
        configureBtn.setOnClickListener(this);

        // Defaults to true, so on first use the adjustment controls show and the reconfigure
        // button is hidden; confirmReticle sets it to false.
        boolean firstTimeOverlay = sharedPreferences.getBoolean("first_time_overlay_configure", true);
        if(firstTimeOverlay){
            // first run: show the reticle controls, hide the reconfigure button
            configureBtn.setVisibility(View.GONE);
        }else{
            // reticle controls not used dismiss, only show reconfigure button
            upReticle.setVisibility(View.GONE);
            downReticle.setVisibility(View.GONE);
            leftReticle.setVisibility(View.GONE);
            rightReticle.setVisibility(View.GONE);
            downScaleBtn.setVisibility(View.GONE);
            upScaleBtn.setVisibility(View.GONE);
            confirmBtn.setVisibility(View.GONE);
            resetBtn.setVisibility(View.GONE);
        }

        // These listeners return true on press and release, so they handle the whole
        // press-and-release gesture for the four arrows.
        upReticle.setOnTouchListener(upOnTouchListener);
        downReticle.setOnTouchListener(downOnTouchListener);
        leftReticle.setOnTouchListener(leftOnTouchListener);
        rightReticle.setOnTouchListener(rightOnTouchListener);


        // The tint falls back to Color.GREEN when no color has been saved.
        reticleColor = sharedPreferences.getInt("neos_selected_color", Color.GREEN);
        // The file name is resolved inside the NeosUtils reticle directory; if that file does not
        // exist, the reticle keeps the image the layout gave it.
        String reticleFileName = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");
        NeosUtils neosUtils = NeosUtils.getInstance();
        File reticleDir = neosUtils.getReticleDir();
        File reticleFile = new File(reticleDir, reticleFileName);
        if(reticleFile.exists()){
            Log.d(TAG,"Setting Reticle");
            // try-with-resources closes the stream even when decoding fails;
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that null is
            // then set on the view.
            try (FileInputStream fis = new FileInputStream(reticleFile)) {
                Bitmap reticleBitmap = BitmapFactory.decodeStream(fis);
                reticleView.setImageBitmap(reticleBitmap);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it also lands here, for
                // example when the file disappears after the exists check.
                Log.e(TAG,"File Not Found: "+e);
            }
        }
        // Applied whether or not a file was loaded; ImageView.setColorFilter(int) uses SRC_ATOP
        // mode, so the color replaces the image's opaque pixels.
        reticleView.setColorFilter(reticleColor);
    }

    /**
     * Shows the eight adjustment controls and hides the reconfigure button, without changing any
     * stored value.
     */
    public void configureReticle() {
        upReticle.setVisibility(View.VISIBLE);
        downReticle.setVisibility(View.VISIBLE);
        leftReticle.setVisibility(View.VISIBLE);
        rightReticle.setVisibility(View.VISIBLE);
        downScaleBtn.setVisibility(View.VISIBLE);
        upScaleBtn.setVisibility(View.VISIBLE);
        confirmBtn.setVisibility(View.VISIBLE);
        resetBtn.setVisibility(View.VISIBLE);
        configureBtn.setVisibility(View.GONE);
    }

    /**
     * Copies the current offsets and scale into the last_known_ keys that resetReticle restores
     * from, marks first-time setup as done, and collapses the controls back to the reconfigure
     * button.
     */
    public void confirmReticle() {
        // assume these to be good values now since they are applied, store
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        String neosNativeScale = sharedPreferences.getString("neos_native_scale", "1.0");

        // Each commit is a separate synchronous write. The Y snapshot key keeps the same spelling
        // that resetReticle reads.
        sharedPreferences.edit().putString("last_known_neos_native_translation_x", neosNativeTranslationX).commit();
        sharedPreferences.edit().putString("last_known_neos_navtive_translation_y", neosNativeTranslationY).commit();
        sharedPreferences.edit().putString("last_known_neos_native_scale", neosNativeScale).commit();

        sharedPreferences.edit().putBoolean("first_time_overlay_configure", false).commit(); // Only shows this first time the first run of the plugin to ensure the user is aware of this feature. dont need it anymore
        upReticle.setVisibility(View.GONE);
        downReticle.setVisibility(View.GONE);
        leftReticle.setVisibility(View.GONE);
        rightReticle.setVisibility(View.GONE);
        downScaleBtn.setVisibility(View.GONE);
        upScaleBtn.setVisibility(View.GONE);
        confirmBtn.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        configureBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the reticle by 0.01 per tap, e.g. a stored "1.0" becomes 0.99 and is written back as
     * "0.99".
     */
    public void downScaleReticle() {
        String neosNativeScale = sharedPreferences.getString("neos_native_scale", "1.0");
        float scale = Float.parseFloat(neosNativeScale);
        float newScale = scale - 0.01f;
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(newScale, newScale);
        reticleView.setImageMatrix(matrix);
        sharedPreferences.edit().putString("neos_native_scale", String.valueOf(newScale)).commit();
    }

    /**
     * Dispatches by view id to the action for that button; any other id falls to the default case
     * and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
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
            case R.id.confirmReticleBtn:
                confirmReticle();
                break;
            case R.id.resetReticleBtn:
                resetReticle();
                break;
            case R.id.configureBtn:
                configureReticle();
                break;
            default:
                break;
        }
    }

    /**
     * Restores the placement saved by the last confirmReticle, or 0, 0 and 1.0 if none was
     * confirmed. It writes those values back to the live keys so later nudges start from them,
     * then applies them to the view.
     */
    public void resetReticle() {
        String neosNativeTranslationX = sharedPreferences.getString("last_known_neos_native_translation_x", "0");
        String neosNativeTranslationY = sharedPreferences.getString("last_known_neos_navtive_translation_y", "0");
        String neosNativeScale = sharedPreferences.getString("last_known_neos_native_scale", "1.0");

        sharedPreferences.edit().putString("neos_native_translation_x", neosNativeTranslationX).commit();
        sharedPreferences.edit().putString("neos_navtive_translation_y", neosNativeTranslationY).commit();
        sharedPreferences.edit().putString("neos_native_scale", neosNativeScale).commit();

        // The translations are parsed as floats here, while the nudge methods parse the same
        // strings with parseInt; both accept the integer strings those methods store.
        float translationX = Float.parseFloat(neosNativeTranslationX);
        float translationY = Float.parseFloat(neosNativeTranslationY);
        float scale = Float.parseFloat(neosNativeScale);
        reticleView.setTranslationX(translationX);
        reticleView.setTranslationY(translationY);
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(scale, scale);
        reticleView.setImageMatrix(matrix);
    }

    /**
     * Screen Y grows downward, so down adds 1 px. The new offset is shown first, then committed so
     * the next call reads it.
     */
    public void reticleDown() {
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        int translationY = Integer.parseInt(neosNativeTranslationY);
        int newTranslationY = translationY + 1;
        reticleView.setTranslationY(newTranslationY);
        sharedPreferences.edit().putString("neos_navtive_translation_y", String.valueOf(newTranslationY)).commit();
    }

    /**
     * Left subtracts 1 px from X. Like every nudge, it reads the stored value rather than the
     * view's translation.
     */
    public void reticleLeft() {
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        int translationX = Integer.parseInt(neosNativeTranslationX);
        int newTranslationX = translationX - 1;
        reticleView.setTranslationX(newTranslationX);
        sharedPreferences.edit().putString("neos_native_translation_x", String.valueOf(newTranslationX)).commit();
    }

    /**
     * Hold-repeat step of 5 px per call, run every 10 ms while the down arrow is held; e.g. a
     * stored "12" becomes "17".
     */
    public void reticleLongDown() {
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        int translationY = Integer.parseInt(neosNativeTranslationY);
        int newTranslationY = translationY + 5;
        reticleView.setTranslationY(newTranslationY);
        sharedPreferences.edit().putString("neos_navtive_translation_y", String.valueOf(newTranslationY)).commit();
    }
    /**
     * Hold-repeat step for left: X decreases by 5, e.g. "0" becomes "-5".
     */
    public void reticleLongLeft() {
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        int translationX = Integer.parseInt(neosNativeTranslationX);
        int newTranslationX = translationX - 5;
        reticleView.setTranslationX(newTranslationX);
        sharedPreferences.edit().putString("neos_native_translation_x", String.valueOf(newTranslationX)).commit();
    }

    /**
     * Hold-repeat step for right: X increases by 5 per call.
     */
    public void reticleLongRight() {
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        int translationX = Integer.parseInt(neosNativeTranslationX);
        int newTranslationX = translationX + 5;
        reticleView.setTranslationX(newTranslationX);
        sharedPreferences.edit().putString("neos_native_translation_x", String.valueOf(newTranslationX)).commit();
    }

    /**
     * Hold-repeat step for up: Y decreases by 5, since screen Y grows downward.
     */
    public void reticleLongUp() {
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        int translationY = Integer.parseInt(neosNativeTranslationY);
        int newTranslationY = translationY - 5;
        reticleView.setTranslationY(newTranslationY);
        sharedPreferences.edit().putString("neos_navtive_translation_y", String.valueOf(newTranslationY)).commit();
    }

    /**
     * Right adds 1 px to X, e.g. "-5" becomes "-4".
     */
    public void reticleRight() {
        String neosNativeTranslationX = sharedPreferences.getString("neos_native_translation_x", "0");
        int translationX = Integer.parseInt(neosNativeTranslationX);
        int newTranslationX = translationX + 1;
        reticleView.setTranslationX(newTranslationX);
        sharedPreferences.edit().putString("neos_native_translation_x", String.valueOf(newTranslationX)).commit();
    }

    /**
     * Up subtracts 1 px from Y, since screen Y grows downward.
     */
    public void reticleUp() {
        String neosNativeTranslationY = sharedPreferences.getString("neos_navtive_translation_y", "0");
        int translationY = Integer.parseInt(neosNativeTranslationY);
        int newTranslationY = translationY - 1;
        reticleView.setTranslationY(newTranslationY);
        sharedPreferences.edit().putString("neos_navtive_translation_y", String.valueOf(newTranslationY)).commit();
    }

    /**
     * Grows the reticle by 0.01 per tap, e.g. "1.0" becomes 1.01 and is saved as "1.01"; it is
     * applied the same way as in downScaleReticle.
     */
    public void upScaleReticle() {
        String neosNativeScale = sharedPreferences.getString("neos_native_scale", "1.0");
        float scale = Float.parseFloat(neosNativeScale);
        float newScale = scale + 0.01f;
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(newScale, newScale);
        reticleView.setImageMatrix(matrix);
        sharedPreferences.edit().putString("neos_native_scale", String.valueOf(newScale)).commit();
    }
}
