package com.obdevel.videoeditor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.AppConfig;
import com.AssetCopier;
import com.FfmpegHelper;
import com.OptionAdapter;
import com.ToolbarActivity;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.obdevel.videoeditor.Views.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lays the sticker picked from the options over the video.
 */
public class AddStickerActivity extends ToolbarActivity {
    String videoPath;
    TextView sizeView;
    ProgressDialog progressDialog;
    int selectedIndex;
    String[] stickerNames = {"Square", "Circle", "Triangle"};
    int[] stickers = {R.drawable.sticker_square, R.drawable.sticker_circle, R.drawable.sticker_triangle};

    @Override
    public void onBackPressed() {
        VideoEditorActivity.pendingVideoLoad = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motionvideo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_sticker);

        videoPath = getIntent().getStringExtra("videofilename");
        ((TextView) findViewById(R.id.txtlable)).setText("Sticker is : ");
        sizeView = (TextView) findViewById(R.id.tv_size);
        sizeView.setText(stickerNames[0]);

        VideoLibTrim timeLine = (VideoLibTrim) findViewById(R.id.timeLine);
        timeLine.setMaxDuration((int) VideoEditorActivity.durationSeconds);
        timeLine.setVideoURI(Uri.parse(videoPath));
        timeLine.setVideoInformationVisibility(true);

        HorizontalListView stickerList = (HorizontalListView) findViewById(R.id.hlist_motion);
        stickerList.setAdapter(new OptionAdapter(this, stickerNames));
        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                sizeView.setText(stickerNames[position]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.done) {
            new StickerTask().execute();
        }
        return true;
    }

    final class StickerTask extends AsyncTask<Object, Object, String> {
        String stickerPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddStickerActivity.this);
            progressDialog.setMessage("Adding Sticker...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();

            // ffmpeg reads the sticker image from a file in the temp folder.
            AppConfig.createFolder("/" + AppConfig.appFolder + "/" + AppConfig.tempFolder);
            stickerPath = AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/" + AppConfig.tempFolder + "/sticker.png";
            String videoname = new File(videoPath).getName().replaceAll("\\.[^.]*$", "");
            AppConfig.outputName = "Sticker_" + videoname + "_" + new SimpleDateFormat("HH-mm_dd-MMM").format(new Date());
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                new AssetCopier(getResources().openRawResource(stickers[selectedIndex]), stickerPath).copy();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FfmpegHelper.run("/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", "" + AppConfig.startTime,
                    "-t", "" + AppConfig.totalDuration, "-i", videoPath, "-i", stickerPath,
                    "-filter_complex", "overlay=10:10", "-c:a", "copy", AppConfig.outputPath);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            startActivity(new Intent(getApplicationContext(), ShareVideoActvity.class));
        }
    }
}
