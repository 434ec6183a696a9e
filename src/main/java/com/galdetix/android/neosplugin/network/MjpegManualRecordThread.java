/*
 * Reads MJPEG frames from a camera stream on its own thread and, on request, writes them to an MP4
 * file or saves one frame as a JPEG or PNG snapshot. setInputStream hands over the stream and arms
 * the loop. start then runs run until stopRunning is called or a frame cannot be read. Other
 * threads make requests through volatile flags (startSnapShot, startRecording,
 * timeToFinishRecording), and the loop checks each flag once per frame. The first recorded frame
 * creates the encoder and output channel, which are released when a finish is requested or when
 * the loop exits with a recording still open.
 */
package com.galdetix.android.neosplugin.network;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.galdetix.android.neosplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.neosplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegCallback;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

public class MjpegManualRecordThread extends Thread {

    /**
     * Static, so all instances share it. The constructor sets it to null, so a listener must be
     * assigned after each thread is built for state changes to be reported.
     */
    public static MjpegCallback mCallback = null;
    private static final String TAG = "MjpegManualRecordThread";
    private String streamIpAddress, streamLabel;
    private ISnapShotCallback snapShotCallback;
    private IVideoRecordCallback videoRecordCallback;
    private SharedPreferences sharedPreferences;
    private final int cameraNumber;
    /**
     * Other threads write these and the frame loop reads them, hence volatile; each is polled once
     * per frame.
     */
    private volatile boolean snapShot = false, record = false, timeToFinishRecording = false;
    /**
     * Both are null while no recording is open; recordFrame creates them together and both end
     * paths clear them together.
     */
    private FileChannelWrapper out;
    private AndroidSequenceEncoder encoder;
    private MjpegInputStream mjpegInputStream;
    private Bitmap imgBack, snapShotBitmap;
    /**
     * Frames read since the last startFPS tick; that tick resets it to zero each second.
     */
    private int fpscounter = 0;
    private volatile boolean run = false;


    //constructor for either Cam1 or Cam2
    public MjpegManualRecordThread(ISnapShotCallback callback, IVideoRecordCallback recordCallback, SharedPreferences sharedPreferences, int cameraNumber) {
        super();
        mCallback = null;
        this.snapShotCallback = callback;
        this.videoRecordCallback = recordCallback;
        this.sharedPreferences = sharedPreferences;
        this.cameraNumber = cameraNumber;
    }

    /**
     * Finishes the MP4 so its index is written, then closes the channel in finally so the file is
     * released even if finishing throws. The done callback fires even when no encoder was open.
     */
    private void endRecording(){
        Log.d(TAG, "Ending Recording");

        if(encoder != null){
            try {
                encoder.finish();
            } catch (IOException e) {
                Log.e(TAG, "Exception while finishing encoding: " + e);
            } catch (IllegalStateException e){
                Log.e(TAG, "IllegalStateException while finishing encoding: " + e);
            }finally{
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }

        videoRecordCallback.onVideoRecordingDone();

    }

    /**
     * Opens the output on the first frame after recording starts; for example, preference "neos2"
     * and date string D give M-neos2-D.mp4 in the recordings folder. If the file or encoder cannot
     * be created, record is cleared so later frames are skipped, the error callback fires and this
     * frame is dropped.
     */
    private void recordFrame(final Bitmap bm) throws IOException {


        if(out == null){

            String dateTime = NeosUtils.getDateTime();

            try {
                out = NIOUtils.writableFileChannel( NeosUtils.getVideoRecordingsDir() + File.separator + "M-" + sharedPreferences.getString("neos_selected_camera_number", "neos1") + "-" + dateTime + ".mp4");
                // Each encoded frame is given 1/30 s whatever rate the camera delivers, so 90
                // encoded frames play back as 3 s.
                encoder = new AndroidSequenceEncoder(out, Rational.R(30, 1));
                Log.d(TAG, "Encoder setup");
            } catch (IOException e) {
                // Nothing can be recorded: the listener is told and this recording ends.
                Log.e(TAG, "Exception while setting up encoder: " + e);
                NIOUtils.closeQuietly(out);
                out = null;
                record = false;
                videoRecordCallback.onVideoRecordingError();
                return;
            }


        }

        encoder.encodeImage(bm);

        // The finish request is honoured only after a frame is encoded, so the frame read
        // alongside it is still written.
        if(timeToFinishRecording){
            record = false;
            timeToFinishRecording = false;
            endRecording();
        }

    }


    /**
     * The bitmap is copied into a local before the writer thread starts, so a later snapshot
     * replacing the field does not change the image being saved. Compression and the file write
     * run off the frame loop.
     */
    private void snapShot() {

        final Bitmap snapShotBitmap = this.snapShotBitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String dateTime = NeosUtils.getDateTime();
                String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);
                String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);

                StringBuilder builder = new StringBuilder();
                String path = NeosUtils.getSnapshotDir().getPath();
                builder.append(path).append(File.separator)
                        .append("M-")
                        .append(sharedPreferences.getString("neos_selected_camera_number", "neos1"))
                        .append("-").append(dateTime);

                // A null or "jpg" format gives .jpg; "png" gives .png.
                if(snapShotFormat != null && !snapShotFormat.equals("jpg")) {
                    if (snapShotFormat.equals("png")) {
                        builder.append(".png");
                    }
                }else{
                    builder.append(".jpg");
                }

                try (FileOutputStream out = new FileOutputStream(builder.toString())) {

                    if(snapShotFormat != null && !snapShotFormat.equals("jpg")) {
                        if (snapShotFormat.equals("png")) {
                            snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }else {

                        int convertedCompressionAmount;

                        if(compressionAmount == null){
                            //default for low compression
                            convertedCompressionAmount = 75;
                        }else {
                            //convert the compression amount into a compress value that will not reverse the trend of low/high

                            int convert = Integer.parseInt(compressionAmount);
                            // The preference is a compression amount, while compress takes a
                            // quality, so the value is inverted: amount "20" gives quality 80.
                            // With no preference set, quality 75 is used.
                            convertedCompressionAmount = 100 - convert;

                        }


                        snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, convertedCompressionAmount, out);
                    }

                    // The listener gets the same date string used in the file name, so it can
                    // match the result to the file.
                    snapShotCallback.onSnapShotDone(dateTime);

                } catch (IOException e) {
                    Log.e(TAG, "Error while saving snapshot: " + e);
                    snapShotCallback.onSnapShotError(dateTime);
                }
            }
        }).start();

    }


    /**
     * Same release steps as endRecording, used when the loop ends with an encoder still open. It
     * reports done, not error, so listeners see a normal end.
     */
    public void endRecordingOnError(){
        if(encoder != null){
            try {
                encoder.finish();
            } catch (IOException e) {
                Log.e(TAG, "Exception while finishing encoding on error: " + e);
            } catch (IllegalStateException e){
                Log.e(TAG, "IllegalStateException while finishing encoding on error: " + e);
            }finally{
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }

        videoRecordCallback.onVideoRecordingDone();
    }


    @Override
    public void run(){

        // One frame per pass; stopRunning takes effect after the pass in progress.
        while(run){

            try {
                imgBack = mjpegInputStream.readMjpegFrame();
                fpscounter++;

                if (snapShot) {
                    // Copied here because the next read replaces imgBack while the writer thread
                    // may still be saving.
                    snapShotBitmap = imgBack.copy(imgBack.getConfig(), false);
                    snapShot();
                    snapShot = false;
                }

                if (record) {
                    recordFrame(imgBack);
                }
            } catch (Exception e) {
                // Any exception, whether from reading or from encoding, nulls the frame so the
                // check below treats it as a lost stream.
                Log.e(TAG, "IOException while viewing or recording video: " + e);
                imgBack = null;
            }

            // A null frame also ends the loop; state 3 is sent to mCallback if one is set.
            if (imgBack == null) {
                alertState(3);
                run = false;
            }

        }

        // A recording still open here (the stream was lost, or the stop came between frames) is
        // finished, so its file stays readable.
        if (encoder != null) {
            endRecordingOnError();
        }

    }

    /**
     * Must be called before start: run stays false until here, and a thread started earlier skips
     * the loop and exits at once.
     */
    public void setInputStream(MjpegInputStream inputStream, String streamIP, String streamLabel){
        this.mjpegInputStream = inputStream;
        this.streamIpAddress = streamIP;
        this.streamLabel = streamLabel;

        this.run = true;

    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one. Each second it logs and resets the frame count. It reschedules only while run is
     * true, so the ticks stop within a second of the loop being told to stop.
     */
    public void startFPS(){
        final Handler fpsHandler = new Handler();
        fpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "FPS: " + fpscounter);
                fpscounter = 0;
                if (run) {
                    fpsHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    //tell other activities about the state
    private void alertState(int state) {
        if (mCallback != null) {
            mCallback.onStateChange(state);
        }
    }

    public String getStreamIpAddress() {
        return streamIpAddress;
    }

    public String getStreamLabel() {
        return streamLabel;
    }

    /**
     * Only sets the flag; the output file opens with the next frame read.
     */
    public void startRecording() {
        record = true;
    }

    public void startSnapShot() {
        snapShot = true;
    }

    public void stopRunning() {
        run = false;
    }

    /**
     * The recording closes after the next frame is encoded; if the loop stops first, run closes it
     * on exit instead.
     */
    public void timeToFinishRecording(){ timeToFinishRecording = true;}

}
