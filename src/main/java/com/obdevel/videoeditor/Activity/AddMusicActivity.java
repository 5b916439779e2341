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
import android.widget.Toast;

import com.AppConfig;
import com.FfmpegHelper;
import com.OptionAdapter;
import com.ToolbarActivity;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.obdevel.videoeditor.Views.HorizontalListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replaces the video's sound with an audio file of the app's audio folder, picked from the options.
 */
public class AddMusicActivity extends ToolbarActivity {
    String videoPath;
    TextView sizeView;
    ProgressDialog progressDialog;
    int selectedIndex;
    String[] musicNames;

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
        getSupportActionBar().setTitle(R.string.title_add_music);

        videoPath = getIntent().getStringExtra("videofilename");
        File[] musicFiles = new File(AppConfig.audioFolder).listFiles();
        musicNames = new String[musicFiles == null ? 0 : musicFiles.length];
        for (int i = 0; i < musicNames.length; i++) {
            musicNames[i] = musicFiles[i].getName();
        }
        ((TextView) findViewById(R.id.txtlable)).setText("Music is : ");
        sizeView = (TextView) findViewById(R.id.tv_size);
        if (musicNames.length > 0) {
            sizeView.setText(musicNames[0]);
        }

        VideoLibTrim timeLine = (VideoLibTrim) findViewById(R.id.timeLine);
        timeLine.setMaxDuration((int) VideoEditorActivity.durationSeconds);
        timeLine.setVideoURI(Uri.parse(videoPath));
        timeLine.setVideoInformationVisibility(true);

        HorizontalListView musicList = (HorizontalListView) findViewById(R.id.hlist_motion);
        musicList.setAdapter(new OptionAdapter(this, musicNames));
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                sizeView.setText(musicNames[position]);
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
            if (musicNames.length == 0) {
                Toast.makeText(this, R.string.error_no_music, Toast.LENGTH_SHORT).show();
            } else {
                new AddMusicTask().execute();
            }
        }
        return true;
    }

    final class AddMusicTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddMusicActivity.this);
            progressDialog.setMessage("Adding Music...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();

            String videoname = new File(videoPath).getName().replaceAll("\\.[^.]*$", "");
            AppConfig.outputName = "Music_" + videoname + "_" + new SimpleDateFormat("HH-mm_dd-MMM").format(new Date());
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }

        @Override
        protected String doInBackground(Object... params) {
            // The video keeps its picture; the sound comes from the picked file alone.
            FfmpegHelper.run("/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", "" + AppConfig.startTime,
                    "-t", "" + AppConfig.totalDuration, "-i", videoPath, "-i", AppConfig.audioFolder + musicNames[selectedIndex],
                    "-map", "0:v", "-map", "1:a", "-c:v", "copy", "-c:a", "aac", "-shortest", AppConfig.outputPath);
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
