package com.obdevel.videoeditor.VideoTrim;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.AppConfig;
import com.obdevel.videoeditor.Activity.VideoGalleryActivity;

/**
 * The tool screens' timeline: previews the clip and lets the user pick a start and an end second.
 * A new clip leaves the range unpicked (startTime and totalDuration 0, endTime the clip's whole
 * seconds), which the tools read as the whole clip; every move of a bar writes the range into
 * AppConfig (startTime, endTime and their distance totalDuration), where the tools read it.
 */
public class VideoLibTrim extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /** The preview of the timeline shown last. */
    public static VideoView player;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView information;

    public VideoLibTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        player = new VideoView(context);
        player.setMediaController(new MediaController(context));
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        information = new TextView(context);
        information.setVisibility(GONE);
        addView(startBar);
        addView(endBar);
        addView(information);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Takes the clip's length in seconds and puts the bars at its ends, with no range picked yet.
     */
    public void setMaxDuration(int seconds) {
        startBar.setMax(seconds);
        endBar.setMax(seconds);
        startBar.setProgress(0);
        endBar.setProgress(seconds);
        onProgressChanged(null, 0, false);
        AppConfig.totalDuration = 0;
    }

    public void setVideoURI(Uri uri) {
        player.setVideoURI(uri);
    }

    public void pausePlayback() {
        player.pause();
    }

    public void setVideoInformationVisibility(boolean visible) {
        information.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The start stays at or before the end: the bar that is moved pushes the other one.
        if (seekBar == startBar && progress > endBar.getProgress()) {
            endBar.setProgress(progress);
        } else if (seekBar == endBar && progress < startBar.getProgress()) {
            startBar.setProgress(progress);
        }
        AppConfig.startTime = startBar.getProgress();
        AppConfig.endTime = endBar.getProgress();
        AppConfig.totalDuration = AppConfig.endTime - AppConfig.startTime;
        information.setText("Start " + VideoGalleryActivity.formatDuration(startBar.getProgress() * 1000L)
                + "   End " + VideoGalleryActivity.formatDuration(endBar.getProgress() * 1000L));
        if (seekBar == startBar) {
            player.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
