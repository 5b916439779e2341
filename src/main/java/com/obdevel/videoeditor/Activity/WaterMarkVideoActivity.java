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
import android.widget.EditText;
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
 * Stamps the typed text on the video, at the corner picked from the options.
 */
public class WaterMarkVideoActivity extends ToolbarActivity {
    String videoPath;
    EditText watermarkText;
    TextView sizeView;
    ProgressDialog progressDialog;
    int selectedIndex;
    String[] corners = {"Top Left", "Top Right", "Bottom Left", "Bottom Right"};
    // drawtext positions of the corners above, 10 pixels in from the edges
    String[] positions = {"x=10:y=10", "x=w-tw-10:y=10", "x=10:y=h-th-10", "x=w-tw-10:y=h-th-10"};

    @Override
    public void onBackPressed() {
        VideoEditorActivity.pendingVideoLoad = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_watermark);

        videoPath = getIntent().getStringExtra("videofilename");
        watermarkText = (EditText) findViewById(R.id.etWatermark);
        ((TextView) findViewById(R.id.txtlable)).setText("Corner is : ");
        sizeView = (TextView) findViewById(R.id.tv_size);
        sizeView.setText(corners[0]);

        VideoLibTrim timeLine = (VideoLibTrim) findViewById(R.id.timeLine);
        timeLine.setMaxDuration((int) VideoEditorActivity.durationSeconds);
        timeLine.setVideoURI(Uri.parse(videoPath));
        timeLine.setVideoInformationVisibility(true);

        HorizontalListView cornerList = (HorizontalListView) findViewById(R.id.hlist_motion);
        cornerList.setAdapter(new OptionAdapter(this, corners));
        cornerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                sizeView.setText(corners[position]);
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
            if (watermarkText.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.error_no_watermark_text, Toast.LENGTH_SHORT).show();
            } else {
                new WatermarkTask().execute();
            }
        }
        return true;
    }

    final class WatermarkTask extends AsyncTask<Object, Object, String> {
        String filter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(WaterMarkVideoActivity.this);
            progressDialog.setMessage("Adding Watermark...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();

            // A quote would end the filter's quoted text, so the typographic one stands for it.
            filter = "drawtext=expansion=none:text='" + watermarkText.getText().toString().replace("'", "\u2019")
                    + "':fontsize=24:fontcolor=white:borderw=2:" + positions[selectedIndex];
            String videoname = new File(videoPath).getName().replaceAll("\\.[^.]*$", "");
            AppConfig.outputName = "Watermark_" + videoname + "_" + new SimpleDateFormat("HH-mm_dd-MMM").format(new Date());
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }

        @Override
        protected String doInBackground(Object... params) {
            FfmpegHelper.run("/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", "" + AppConfig.startTime,
                    "-t", "" + AppConfig.totalDuration, "-i", videoPath, "-vf", filter, "-c:a", "copy", AppConfig.outputPath);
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
