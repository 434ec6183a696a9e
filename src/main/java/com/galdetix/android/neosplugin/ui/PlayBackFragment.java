/*
 * Plays a list of video files one at a time on a SurfaceView, with play/pause, previous and next
 * with wraparound, a seek bar, and a speed read from shared preferences. The host must call
 * initialize before the view is built. onCreateView then wires the controls and registers for
 * surface callbacks. A MediaPlayer is built and prepared asynchronously when the surface is
 * created or the index changes, and onPrepared starts it at once. A static state field (stopped,
 * prepared, playing, paused) gates every start, pause and seek, and keeps a half-second seek bar
 * loop running while playing.
 */
package com.galdetix.android.neosplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.neosplugin.objects.SelectableFile;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NEOSDialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for the player, the seek bar, the buttons and the surface, so every
 * callback works on the same fields below.
 */
public class PlayBackFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, SurfaceHolder.Callback2{

    private static final String TAG = "PlayBackFragment";

    private Context context;
    private ImageButton playStopPlayBtn;

    /**
     * File that surfaceCreated loads; set by initialize and kept in step with currentIndex by
     * displayNewVideo.
     */
    private File videoToPlay;
    private ArrayList<SelectableFile> videos;
    /**
     * Zero-based position in videos, shown to the user one-based.
     */
    private int currentIndex;

    private TextView videoStatus;
    private TextView title;
    private TextView index;
    private SurfaceView surfaceView;
    private RelativeLayout surfaceViewContainer;
    private MediaPlayer mediaPlayer;
    private MapView mapView;
    private ProgressBar progressBar;
    private LayoutInflater pluginInflater = null;
    private SeekBar seekbar;

    private static final int MEDIA_PLAYER_STATE_STOPPED = 0;
    private static final int MEDIA_PLAYER_STATE_PREPARED = 1;
    private static final int MEDIA_PLAYER_STATE_PLAYING = 2;
    private static final int MEDIA_PLAYER_STATE_PAUSED = 3;
    /**
     * Static, so it is shared by every instance of this fragment, not tied to the player it
     * describes.
     */
    private static int mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
    /**
     * Length in milliseconds, read each time playback starts; the seek bar maps 0 to 100 onto it.
     */
    private double duration = 0.0;
    /**
     * Replaced on each start of playback; it runs on the looper of the thread that created it.
     */
    private Handler seekbarHandler;
    private Resources resources;
    private BitmapDrawable play;
    private BitmapDrawable stop;
    private BitmapDrawable playDisabled;

    private SurfaceHolder surfaceHolder;
    private SharedPreferences sharedPreferences;
    private Button speed;

    private FilesFragment.TabState currentTab;

    /**
     * Must run before the view is created, because onCreateView and the surface callbacks read
     * these fields without null checks.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, File videoToPlay, ArrayList<SelectableFile> videos, int currentIndex, FilesFragment.TabState currentTab) {
        this.context = context;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
        this.videoToPlay = videoToPlay;
        this.videos = videos;
        this.currentIndex = currentIndex;
        this.currentTab = currentTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears whatever the container held before this view is shown.
        container.removeAllViews();

        // Uses the inflater passed to initialize rather than the framework one, to reach the
        // plugin's layout resource.
        View view = pluginInflater.inflate(R.layout.playback_fragment_view, null);

        // Decoded from the plugin resources once per view and swapped on the play button as the
        // state changes.
        play = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_play));
        stop = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_stop));
        playDisabled = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_play_disabled));

        Button back = view.findViewById(R.id.back);
        Button previous = view.findViewById(R.id.previous);
        Button next = view.findViewById(R.id.next);

        speed = view.findViewById(R.id.playbackSpeed);
        // The speed is kept as text and shown as is; the same key is read again each time a player
        // is built.
        String storedSpeed = sharedPreferences.getString("playback_speed", "1.0");
        speed.setText(storedSpeed);

        back.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
        speed.setOnClickListener(this);

        title = view.findViewById(R.id.title);
        index = view.findViewById(R.id.index);
        progressBar = view.findViewById(R.id.videoProgressBar);
        videoStatus = view.findViewById(R.id.videoStatus);

        seekbar = view.findViewById(R.id.videoSeek);
        seekbar.setOnSeekBarChangeListener(this);


        title.setText(videoToPlay.getName());
        // One-based for display: index 2 in a list of 7 shows 3 of 7.
        index.setText((currentIndex + 1) + " of " + videos.size());

        playStopPlayBtn = view.findViewById(R.id.playStopPlay);
        // Play starts disabled, and onPrepared enables it once the first player is ready.
        playStopPlayBtn.setImageDrawable(playDisabled);
        playStopPlayBtn.setOnClickListener(this);
        playStopPlayBtn.setEnabled(false);

        surfaceViewContainer = view.findViewById(R.id.surfaceViewContainer);

        surfaceView = view.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // With this registration, surfaceCreated builds and prepares the first player as soon as
        // the surface exists.
        surfaceHolder.addCallback(this);
        // Places the video surface above its window, so other views in the fragment do not cover
        // it.
        surfaceView.setZOrderOnTop(true);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops and releases the player, and nulls it so the seek bar code and onProgressChanged
        // skip it.
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The state is static: left at PLAYING, the seek bar loop would go on rescheduling itself.
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; any other id is ignored.
        switch (view.getId())
        {
            case R.id.back:
                showNewFilesView();
                break;
            case R.id.previous:
                previousVideo();
                break;
            case R.id.next:
                nextVideo();
                break;
            case R.id.playStopPlay:
                toggleMediaPlayer();
                break;
            case R.id.playbackSpeed:
                changePlayBackSpeed();
                break;
        }
    }

    private void changePlayBackSpeed()
    {
        // Runs after the speed dialog stores a new value. Float.parseFloat throws if the stored
        // text is not a number.
        final IOnPreferenceChangedCallback speedChangedCallback = new IOnPreferenceChangedCallback() {
            @Override
            public void onPreferenceChanged() {
                String storedSpeed = sharedPreferences.getString("playback_speed", "1.0");
                float newSpeed = Float.parseFloat(storedSpeed);
                speed.setText(storedSpeed);

                // In the prepared or paused state, setPlaybackParams with a nonzero speed starts
                // playback itself, so the state and controls are switched to playing here without
                // calling start. In other states only the label changes; the next player built
                // reads the new speed.
                if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PREPARED || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PAUSED)
                {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(newSpeed));
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
                    playStopPlayBtn.setImageDrawable(stop);
                    videoStatus.setVisibility(View.GONE);
                    surfaceViewContainer.setVisibility(View.VISIBLE);
                    startSeekBarUpdateThread();
                    speed.setEnabled(false);
                }
            }
        };

        // The dialog writes the preference and then calls the callback above.
        NEOSDialogUtils.showPlayBackSpeedDialog(context, mapView, resources, sharedPreferences, speedChangedCallback);
    }

    private void nextVideo()
    {
        // Run on UI thread
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // onPrepared hides this spinner again once the new player is ready.
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // Wraps past the end: with 4 videos, index 3 goes to 0.
        if (currentIndex + 1 > videos.size() - 1) {
            currentIndex = 0;
        } else {
            currentIndex += 1;
        }

        displayNewVideo();
    }

    private void previousVideo()
    {
        // Run on UI thread
        mapView.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Wraps past the start: with 4 videos, index 0 goes to 3.
        if (currentIndex - 1 < 0) {
            currentIndex = videos.size() - 1;
        } else {
            currentIndex -= 1;
        }

        displayNewVideo();
    }

    private void showNewFilesView()
    {
        // Called directly so the player is stopped and released and the state reset before the
        // fragment is replaced.
        onDestroy();
        FilesFragment frag = new FilesFragment();

        // Hands the remembered tab back to the files fragment.
        frag.initialize(this.context, this.mapView, this.pluginInflater, this.resources, this.sharedPreferences, currentTab);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Puts the files fragment in place of this one in the same container.
        transaction.replace(R.id.playbackFragmentContainer, frag);

        transaction.commit();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface made again, after the app comes back, gets a fresh player for the current
        // video: the old one is released, and play stays off until the new one is prepared.
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        keepPlayOffUntilPrepared();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        String storedSpeed = sharedPreferences.getString("playback_speed", "1.0");

        // Parsed from the same stored text shown on the speed button.
        float newSpeed = Float.parseFloat(storedSpeed);

        try
        {
            // Set the size of the video.
            surfaceHolder.setFixedSize(360, 240);
            mediaPlayer.setDataSource(videoToPlay.getAbsolutePath());
            mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );

            // Set the Playback speed
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(newSpeed));
            Log.d(TAG, "Speed: " + mediaPlayer.getPlaybackParams().getSpeed());

            // Returns at once, and onPrepared fires later and starts playback. If setDataSource
            // throws, the error is only logged, the player never prepares, and play stays
            // disabled.
            mediaPlayer.prepareAsync();
            Log.d(TAG, "preparing");
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Illegal State setting up the video source: " + e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error setting up the video source: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Nothing is released here; the player is released when the next surface is created, a new
     * video is chosen, or the fragment is destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the player ready and resets the controls, then calls toggleMediaPlayer, which in
        // this state starts playback at once.
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PREPARED;
        progressBar.setVisibility(View.GONE);
        videoStatus.setVisibility(View.VISIBLE);
        videoStatus.setText("Video Playback Prepared");
        playStopPlayBtn.setImageDrawable(play);
        playStopPlayBtn.setEnabled(true);
        seekbar.setProgress(0);
        toggleMediaPlayer();
    }

    private void toggleMediaPlayer()
    {
        Log.d(TAG, "toggle button pressed");

        // Prepared or paused starts, playing pauses, and stopped does nothing, which keeps start
        // off a player that is not ready.
        if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PREPARED || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PAUSED)
        {
            mediaPlayer.start();
            mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
            playStopPlayBtn.setImageDrawable(stop);
            videoStatus.setVisibility(View.GONE);
            surfaceViewContainer.setVisibility(View.VISIBLE);
            startSeekBarUpdateThread();
            // Speed is locked while playing and unlocked on pause or completion.
            speed.setEnabled(false);
        }
        else if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING)
        {
            mediaPlayer.pause();
            mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PAUSED;
            playStopPlayBtn.setImageDrawable(play);
            speed.setEnabled(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "Progress changed: " + progress);
        // Only set the progress when progress is updated by the user
        if(fromUser)
        {
            if(mediaPlayer != null)
            {
                // Seeks only once the player is prepared, so a drag during preparation is ignored.
                if(mediaPlayer.isPlaying() || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PREPARED || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PAUSED)
                {
                    Log.d(TAG, "Seeking");
                    // Treats progress as a percentage of duration: 25 on a 200000 ms video seeks
                    // to 50000 ms.
                    mediaPlayer.seekTo((int)(progress * (duration / 100)));
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "tracking started");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "tracking stopped");
    }

    /**
     * Not a thread: posts a runnable to a Handler every 500 ms. It reposts itself only while the
     * static state is PLAYING, so pause, completion or onDestroy end the loop after at most one
     * more tick.
     */
    private void startSeekBarUpdateThread()
    {
        Log.d(TAG, "Max Value: " + seekbar.getMax());
        // getDuration gives milliseconds, or -1 when unknown, which the loop's duration guard
        // skips.
        duration = mediaPlayer.getDuration();
        Log.d(TAG, "Duration: " + duration);
        seekbarHandler = new Handler();
        seekbarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the update when the player is gone, paused or of unknown length, so the
                // division below never uses zero.
                if(mediaPlayer != null && mediaPlayer.isPlaying() && duration > 0.0)
                {
                    // Run on UI thread
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mediaPlayer != null)
                            {
                                double currentPosition = mediaPlayer.getCurrentPosition();
                                Log.d(TAG, "Current Position: " + currentPosition);
                                // Example: 30000 ms into a 120000 ms video gives 25, truncated to
                                // an int for the bar.
                                double percent = (currentPosition / duration) * 100;
                                Log.d(TAG, "Percent " + percent);
                                seekbar.setProgress((int) percent);
                                Log.d(TAG, "Updating Seekbar " + (int)percent);
                            }
                        }
                    });
                }

                // Reads the state on each tick, so a pause takes effect without cancelling the
                // posted runnable.
                if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING)
                {
                    seekbarHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "playback completed");
        // Pins the bar at the end and moves to paused, which stops the seek loop and lets the play
        // button start the video again.
        seekbar.setProgress(100);
        mediaPlayer.pause();
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PAUSED;
        playStopPlayBtn.setImageDrawable(play);
        speed.setEnabled(true);
    }

    /** Play stays off until onPrepared, so start is never called on an unprepared player. */
    private void keepPlayOffUntilPrepared()
    {
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
        playStopPlayBtn.setImageDrawable(playDisabled);
        playStopPlayBtn.setEnabled(false);
    }

    private void displayNewVideo()
    {
        // Pauses first if playing, so the controls and state are in the paused form before the old
        // player is released.
        if(mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING)
        {
            toggleMediaPlayer();
        }

        if(mediaPlayer != null)
        {
            // Released without stop; its surface goes to the new player below.
            mediaPlayer.release();
        }
        keepPlayOffUntilPrepared();

        mediaPlayer = new MediaPlayer();

        String storedSpeed = sharedPreferences.getString("playback_speed", "1.0");

        float newSpeed = Float.parseFloat(storedSpeed);

        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // The video comes from the list by currentIndex. videoToPlay follows it, so a surface made
        // again plays this video.
        File video = videos.get(currentIndex).getFile();
        videoToPlay = video;

        try
        {
            // Set the size of the video.
            surfaceHolder.setFixedSize(360, 240);
            mediaPlayer.setDataSource(video.getAbsolutePath());
            mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );

            // Set the Playback speed
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(newSpeed));
            Log.d(TAG, "Speed: " + mediaPlayer.getPlaybackParams().getSpeed());

            mediaPlayer.prepareAsync();
            Log.d(TAG, "preparing");

        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Illegal State setting up the video source: " + e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error setting up the video source: " + e);
        }

        // Run on UI thread
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread and reads currentIndex then, not as it was when
                // posted.
                title.setText(video.getName());
                index.setText((currentIndex + 1) + " of " + videos.size());
            }
        });
    }
}
