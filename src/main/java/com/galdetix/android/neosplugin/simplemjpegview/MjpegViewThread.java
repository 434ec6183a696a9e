/*
 * Runs a loop that pulls MJPEG frames from an MjpegInputStream and draws each one onto the
 * SurfaceHolder's canvas, scaled or cropped according to displayMode. While it runs, it can also
 * save the current frame as a still image or add it to an MP4 file. Other threads steer it only
 * through volatile flags that the loop checks once per frame, so each request takes effect on the
 * next frame read. setInputStream must be called before start(), because it is what sets run. A
 * failed read or any other exception reports state 3 through the static mCallback and ends the
 * loop.
 */
package com.galdetix.android.neosplugin.simplemjpegview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

public class MjpegViewThread extends Thread {
    private static final String TAG = "MjpegViewThread";

    private SurfaceHolder mSurfaceHolder;
    /**
     * The prev* copies hold the values used for the last destRect computation, so run() can tell
     * when a recompute is needed.
     */
    private int dispWidth, dispHeight, prevdispWidth, prevdispHeight, prevdisplayMode;
    private volatile boolean run;

    private MjpegInputStream mjpegInputStream;
    private Paint bgColor;

    private int imgBackWidth = 0, imgBackHeight = 0;
    private int previmgBackWidth = 0, previmgBackHeight = 0;
    /**
     * destSrc is null for best fit, which draws the whole bitmap; in crop mode it holds the
     * visible part of the bitmap.
     */
    private Rect destRect, destSrc;
    private Canvas canvas = null;
    private Bitmap snapShotBitmap;
    /**
     * Static, so it is shared by every instance; the constructor resets it to 1, and run() notices
     * a later change through prevdisplayMode.
     */
    public static int displayMode;
    /**
     * The constructor clears this static field, so a listener must be set after the thread is
     * built.
     */
    public static MjpegCallback mCallback;
    private Bitmap imgBack;
    /**
     * These flags are set from other threads and read by the loop, which is why they are volatile.
     */
    private volatile boolean snapShot = false;
    private volatile boolean record = false;
    private volatile boolean timeToFinishRecording = false;
    private AndroidSequenceEncoder encoder;
    private FileChannelWrapper out = null;
    private ISnapShotCallback snapShotCallback;
    private SharedPreferences sharedPreferences;

    /**
     * Incremented by the loop and read and reset once a second by startFPS.
     */
    private int fpscounter = 0;

    /**
     * Takes the starting display size from parentView; setViewSize changes it later.
     */
    public MjpegViewThread(SurfaceHolder mSurfaceHolder, View parentView, ISnapShotCallback snapShotCallback, SharedPreferences sharedPreferences) {
        this.mSurfaceHolder = mSurfaceHolder;
        run = false;
        mCallback = null;
        this.snapShotCallback = snapShotCallback;

        dispWidth = parentView.getWidth();
        dispHeight = parentView.getHeight();
        prevdispWidth = dispWidth;
        prevdispHeight = dispHeight;
        destRect = new Rect(0, 0, dispWidth, dispHeight); //destination rect for bitmap
        destSrc = null;
        // 1 = best fit
        displayMode = 1;
        prevdisplayMode = 1;

        bgColor = new Paint();
        bgColor.setStyle(Paint.Style.FILL);
        bgColor.setARGB(255, 0, 0, 0);
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Opens the file and encoder lazily on the first recorded frame, naming the file
     * M-<camera>-<timestamp>.mp4. Frames are timestamped at a fixed 30 per second, whatever rate
     * the stream actually delivers.
     */
    private void recordFrame(Bitmap bottomImage) throws IOException {
        if(out == null){
            try {
                int frameRate = 30;
                String filePath = NeosUtils.getVideoRecordingsDir().getPath();
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS", Locale. getDefault());
                Date today = Calendar.getInstance().getTime();
                String dateTime = df.format(today);
                filePath += File.separator + "M-" + sharedPreferences.getString("neos_selected_camera_number" , "neos1") + "-" + dateTime + ".mp4";
                out = NIOUtils.writableFileChannel(filePath);
                encoder = new AndroidSequenceEncoder(out, Rational.R(frameRate, 1));
                Log.d(TAG, "Encoder setup");
            }
            catch (IOException e){
                // Recording is dropped and the stream goes on; a later start tries a new file.
                Log.e(TAG, "Exception while setting up encoder: " + e);
                NIOUtils.closeQuietly(out);
                out = null;
                record = false;
                return;
            }

        }
        // The frame that arrives with the finish request is still encoded, so it becomes the last
        // frame of the file.
        encoder.encodeImage(bottomImage);
        if(timeToFinishRecording){
            record = false;
            timeToFinishRecording = false;
            // Finishing writes the file's index; out is reset so the next recording opens a new
            // file and encoder.
            try {
                encoder.finish();
            } catch (IOException e) {
                Log.e(TAG, "Exception while finishing encoding: " + e);
            } finally {
                NIOUtils.closeQuietly(out);
                out = null;
            }
        }
    }

    private void snapShot(){
        // Copied into a local so the background thread keeps this bitmap even if a later request
        // replaces the field.
        final Bitmap snapShotBitmap = this.snapShotBitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS" , Locale.getDefault());
                Date today = Calendar.getInstance().getTime();
                String dateTime = df.format(today);
                String format = sharedPreferences.getString("snap_shot_format" , null);
                String compressionSetting = sharedPreferences.getString("snap_shot_compression_amount" , null);
                StringBuilder fName = new StringBuilder();
                fName.append(NeosUtils.getSnapshotDir());
                fName.append(File.separator);
                fName.append("M-");
                fName.append(sharedPreferences.getString("neos_selected_camera_number", "neos1"));
                fName.append("-");
                fName.append(dateTime);
                // A null format or "jpg" gives .jpg; "png" gives .png.
                if(format != null && !format.equals("jpg")){
                    if(format.equals("png")){
                        fName.append(".png");
                    }
                }
                else {
                    fName.append(".jpg");
                }
                try(FileOutputStream fos = new FileOutputStream(fName.toString())){

                    if(format != null && !format.equals("jpg")){
                        if(format.equals("png")){
                            snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                    }
                    else{
                        // The setting is an amount of compression, so quality is 100 minus it:
                        // "20" gives 80, and no setting gives 75.
                        int quality = (compressionSetting == null) ? 75 : 100 - Integer.parseInt(compressionSetting);
                        snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    }
                    // dateTime is the same timestamp used in the file name.
                    snapShotCallback.onSnapShotDone(dateTime);
                }
                catch (IOException e){
                    Log.e(TAG, "Error while saving snapshot: " + e);
                    snapShotCallback.onSnapShotError(dateTime);
                }
            }
        }).start();
    }

    /**
     * This is what sets run to true, so calling start() first would make run() exit at once.
     */
    public void setInputStream(MjpegInputStream mjpegInputStream) {
        this.mjpegInputStream = mjpegInputStream;
        run = true;
    }

    /**
     * Takes the same lock that the draw step holds, so the size changes between frames rather than
     * during a draw.
     */
    public void setViewSize(int displayWidth, int displayHeight) {
        synchronized (mSurfaceHolder) {
            dispWidth = displayWidth;
            dispHeight = displayHeight;
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one. Each second it logs the count and resets it, and it reschedules itself only while
     * run is true.
     */
    public void startFPS(){
        final Handler fpsHandler = new Handler();

        fpsHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                Log.d(TAG, "FPS: " + fpscounter);
                fpscounter = 0;
                if(run){
                    fpsHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
    public void stopRunning(){
        run = false;
    }

    /**
     * Does nothing if no listener is set.
     */
    private void alertState(int state){
        if(mCallback != null){
            mCallback.onStateChange(state);
        }
    }

    public void startRecording(){
        record = true;
    }

    public void startSnapShot(){
        snapShot = true;
    }

    /**
     * Only marks the request; recordFrame closes the file after the next recorded frame.
     */
    public void timeToFinishRecording(){
        timeToFinishRecording = true;
    }

    /**
     * Mode 1 fits the whole bitmap inside the view and centres it. Any other mode fills the view
     * and crops the bitmap to the view's aspect ratio.
     */
    private void updateDestRect(int bmw, int bmh) {
        if (displayMode == 1) {
            float bmasp = (float) bmw / (float) bmh;
            bmw = dispWidth;
            // Example: a 640x480 bitmap in a 1000x500 view gives an aspect of 1.333 and a height
            // of 750. That is too tall, so the size becomes 666x500, and the left edge is 500-333
            // = 167, which gives Rect(167,0,833,500).
            bmh = (int) (dispWidth / bmasp);
            if (bmh > dispHeight) {
                bmh = dispHeight;
                bmw = (int) (dispHeight * bmasp);
            }
            int dleft = (dispWidth / 2) - (bmw / 2);
            int dtop = (dispHeight / 2) - (bmh / 2);
            destRect = new Rect(dleft, dtop, bmw + dleft, bmh + dtop);
            destSrc = null;
        }
        else {
            float bmasp = (float)dispWidth / (float) dispHeight;
            float scaled_height = (float) bmw / bmasp;
            float disp_height;
            // Example: in a 1000x500 view (aspect 2.0), a 640x480 bitmap gives a scaled height of
            // 320. Since 480 > 320, the source becomes full width and 320 tall, offset down by
            // (480-320)/2 = 80, which gives Rect(0,80,640,400).
            if((float) bmh > scaled_height){
                disp_height = scaled_height;
            }
            else{
                disp_height = (float) bmh;
            }
            float disp_width = disp_height * bmasp;
            float disp_left, disp_top;
            if((float) bmh > scaled_height){
                disp_left = 0;
            }
            else{
                disp_left = (bmw - disp_width) / 2;
            }
            if((float) bmh > scaled_height){
                disp_top = (bmh - disp_height) / 2;
            }
            else{
                disp_top = 0;
            }
            destRect = new Rect(0, 0, dispWidth, dispHeight); //view size
            destSrc = new Rect((int) disp_left, (int) disp_top,(int) (disp_left + disp_width),(int) (disp_top + disp_height));  //visible part of bitmap

        }
    }

    /**
     * Each pass reads a frame, serves any snapshot or recording request, recomputes the rectangles
     * if something changed, and then draws.
     */
    public void run() {
        while (run) {
            canvas = null;
            try {
                imgBack = mjpegInputStream.readMjpegFrame();
                fpscounter++;
                if(snapShot){
                    // The copy gives the snapshot thread its own bitmap, since imgBack is replaced
                    // on the next pass.
                    snapShotBitmap = imgBack.copy(imgBack.getConfig() , false);
                    snapShot();
                    snapShot = false;
                }
                if(record){
                    recordFrame(imgBack);
                }
                imgBackWidth = imgBack.getWidth();
                imgBackHeight = imgBack.getHeight();
                if (imgBack != null) {
                    // At most one branch runs per frame; a bitmap size change is checked first and
                    // also takes a display or mode change into account.
                    if (imgBackWidth != previmgBackWidth || imgBackHeight != previmgBackHeight) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        previmgBackHeight = imgBackHeight;
                        previmgBackWidth = imgBackWidth;
                    } else if (dispWidth != prevdispWidth || dispHeight != prevdispHeight) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdispWidth = dispWidth;
                        prevdispHeight = dispHeight;
                    } else if (displayMode != prevdisplayMode) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdisplayMode = displayMode;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "IOException while viewing or recording video: " + e);
                imgBack = null;
            }
            // Failure also stops the loop; the draw step below still runs once so the canvas can
            // be released.
            if(imgBack == null ){
                // 3 = error state
                alertState(3);
                run = false;
            }
            try {
                // The canvas is locked even on failure; the draw itself is skipped when imgBack is
                // null.
                canvas = mSurfaceHolder.lockCanvas();
                synchronized (mSurfaceHolder) {
                    if (canvas != null && imgBack != null) {
                        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgColor);
                        canvas.drawBitmap(imgBack, destSrc, destRect, null);
                    }

                }
            } finally {
                try {
                    if (canvas != null && mSurfaceHolder != null && run) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    } else if (canvas != null && mSurfaceHolder != null) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                        Log.d(TAG, "We prevented a crash from MjpegViewThread newly implemented else if");
                        return;
                    } else {
                        Log.d(TAG, "We prevented a crash");
                        return;
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException: " + e);
                    Log.d(TAG, "Ignoring, Prevented Crash");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException: " + e);
                    Log.d(TAG, "Ignoring, Prevented Crash");
                }
            }
        }
    }
}
