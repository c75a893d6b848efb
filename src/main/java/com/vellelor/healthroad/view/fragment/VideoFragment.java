/*
 * Plays the file up.mp4 from the app's files directory, with a play/pause button, 5-second skip
 * buttons, a seek bar and time labels. initVideo creates the directory if needed and sets the
 * path. The controls are wired only in initControls, which runs when the VideoView reports that it
 * is prepared, so the buttons do nothing before then. A Timer then copies the playback position to
 * the label and the seek bar once per second on the UI thread. onDestroy stops playback and
 * cancels the timer.
 */
package com.vellelor.healthroad.view.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.helper.StoragePaths;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends Fragment implements View.OnClickListener {
    private VideoView videoView;
    private TextView currentTimeText;
    private TextView durationText;
    private ImageView playButton;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private SeekBar seekBar;
    /**
     * Created on each prepare callback and cancelled in onDestroy; it holds the once-per-second
     * progress task.
     */
    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_film_video_player, container, false);
        videoView = rootView.findViewById(R.id.video_view);
        currentTimeText = rootView.findViewById(R.id.text_video_current_duration);
        durationText = rootView.findViewById(R.id.text_video_duration);
        seekBar = rootView.findViewById(R.id.seek_bar);
        playButton = rootView.findViewById(R.id.image_view_play);
        forwardButton = rootView.findViewById(R.id.image_view_forward);
        rewindButton = rootView.findViewById(R.id.image_view_rewind);
        initVideo();
        return rootView;
    }

    private void initVideo(){
        File storagePath = StoragePaths.getAppFilesDir(getContext());
        // mkdir creates only the last directory level, and its result is not checked.
        if (!storagePath.exists())
            storagePath.mkdir();

        File mVideoFile = new File(storagePath, "up.mp4");

        videoView.setVideoPath(mVideoFile.getPath());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                initControls();
            }
        });
    }

    private void initControls(){
        playButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);

        // Durations and positions are in milliseconds, and formatTime turns them into a mm:ss
        // string.
        durationText.setText(formatTime(videoView.getDuration()));
        currentTimeText.setText(formatTime(0));

        // The seek bar's maximum is the duration in milliseconds, so its progress value can be
        // passed straight to seekTo.
        seekBar.setMax(videoView.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the video; the timer's setProgress calls report
                // fromUser as false, so they do not trigger a seek.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // refresh the position label and seek bar every second; a timer from an earlier prepare
        // stops first
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the view updates are posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTimeText.setText(formatTime(videoView.getCurrentPosition()));
                        seekBar.setProgress(videoView.getCurrentPosition());
                    }
                });
            }
        }, 0, 1000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_play:
                // The button toggles playback and shows the icon for the next action: play while
                // paused, pause while playing.
                if (videoView.isPlaying()){
                    videoView.pause();
                    playButton.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(
                            getContext().getResources(), R.drawable.ic_play_control, null));
                } else {
                    videoView.start();
                    playButton.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(
                            getContext().getResources(),R.drawable.ic_pause_control, null));
                }
                break;
            case R.id.image_view_forward:
                // Each tap jumps 5000 ms from the current position: ahead for forward, back for
                // rewind.
                videoView.seekTo(videoView.getCurrentPosition() + 5000);
                break;
            case R.id.image_view_rewind:
                videoView.seekTo(videoView.getCurrentPosition() - 5000);
                break;
        }

    }

    /**
     * Converts milliseconds to zero-padded minutes and seconds; minutes are not capped at 59. For
     * example, 125000 ms gives s=125, m=2, s=5, which is "02:05", and 3725000 ms gives "62:05".
     * Locale.ENGLISH keeps the digits ASCII.
     */
    private String formatTime(long time){
        int s = (int) (time / 1000);  // Get seconds
        int m = s / 60;               // Get minutes
        s = s % 60;                   // Get remaining seconds
        return String.format(Locale.ENGLISH, "%02d", m) + ":"
                + String.format(Locale.ENGLISH, "%02d", s);
    }

    @Override
    public void onDestroy() {
        // Playback and the timer are stopped before super.onDestroy(), so no scheduled task keeps updating
        // these views.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (timer != null) {
            // purge removes cancelled tasks from the queue, and cancel then stops the timer
            // thread.
            timer.purge();
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates the fragment with an empty argument Bundle; initVideo reads nothing from it.
     */
    public static VideoFragment newInstance() {
        Bundle args = new Bundle();
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
