package com.obdevel.videoeditor.Activity;

import android.os.Bundle;
import android.widget.Toast;

import com.AppConfig;
import com.obdevel.videoeditor.R;

import java.io.File;

/**
 * Replaces the video's sound with an audio file of the app's audio folder, picked from the options.
 */
public class AddMusicActivity extends EditToolActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] music = new File(AppConfig.audioFolder).list();
        showTool(R.layout.activity_motionvideo, R.string.title_add_music, "Music_", "Music is : ",
                music == null ? new String[0] : music);
    }

    @Override
    boolean canRun() {
        if (options.length == 0) {
            Toast.makeText(this, R.string.error_no_music, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    String[] toolArguments() {
        // The video keeps its picture; the sound comes from the picked file alone.
        return new String[]{"-i", AppConfig.audioFolder + options[selectedIndex], "-map", "0:v", "-map", "1:a",
                "-c:v", "copy", "-c:a", "aac", "-shortest"};
    }
}
