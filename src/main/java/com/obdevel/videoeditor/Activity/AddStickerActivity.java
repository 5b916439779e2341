/*
 * Lays the chosen sticker image over the picked range of the video, 10 pixels in from the top-left
 * corner. The sticker resource is first written to a file in the temp folder, because ffmpeg reads
 * its inputs from files.
 */
package com.obdevel.videoeditor.Activity;

import android.os.Bundle;

import com.AppConfig;
import com.AssetCopier;
import com.obdevel.videoeditor.R;

import java.io.IOException;

/**
 * Lays the sticker picked from the options over the video.
 */
public class AddStickerActivity extends EditToolActivity {
    /**
     * Same order as the option names given to showTool, so selectedIndex picks the matching image.
     */
    int[] stickers = {R.drawable.sticker_square, R.drawable.sticker_circle, R.drawable.sticker_triangle};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTool(R.layout.activity_motionvideo, R.string.title_sticker, "Sticker_", "Sticker is : ",
                new String[]{"Square", "Circle", "Triangle"});
    }

    @Override
    String[] toolArguments() {
        // ffmpeg reads the sticker image from a file in the temp folder.
        AppConfig.createFolder("/" + AppConfig.appFolder + "/" + AppConfig.tempFolder);
        String stickerPath = AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/" + AppConfig.tempFolder + "/sticker.png";
        try {
            new AssetCopier(getResources().openRawResource(stickers[selectedIndex]), stickerPath).copy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The sticker becomes ffmpeg's second input, after the video the base class adds, and the
        // audio is copied unchanged.
        return new String[]{"-i", stickerPath, "-filter_complex", "overlay=10:10", "-c:a", "copy"};
    }
}
