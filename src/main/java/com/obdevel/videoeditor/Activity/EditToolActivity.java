/*
 * A subclass calls showTool from onCreate. The user then picks a range on the timeline and an
 * option, and Done builds one ffmpeg command. The command is the range, the subclass's
 * toolArguments and a timestamped output path in the output folder. ToolTask runs the command off
 * the main thread behind a dialog that cannot be cancelled, and opens the share screen once ffmpeg
 * exits. The range, output name and output path travel through AppConfig's static fields: the
 * timeline writes the range there and the share screen reads the result.
 */
package com.obdevel.videoeditor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.AppConfig;
import com.FfmpegHelper;
import com.OptionAdapter;
import com.ToolbarActivity;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.obdevel.videoeditor.Views.HorizontalListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The watermark, sticker and add-music screens: the timeline on the video, a row of options and the
 * Done menu, which runs the tool's ffmpeg arguments over the picked range into the output folder
 * and then opens the share screen.
 */
abstract class EditToolActivity extends ToolbarActivity {
    /**
     * Comes from the launching intent's "videofilename" extra, set in showTool.
     */
    String videoPath;
    String outputPrefix;
    TextView sizeView;
    ProgressDialog progressDialog;
    /**
     * Index of the last tapped option; it starts at 0, the option showTool labels first.
     * Subclasses index their own arrays with it, so those must be at least as long as options.
     */
    int selectedIndex;
    String[] options;

    /** The tool's ffmpeg arguments, between the video's range and the output path. */
    abstract String[] toolArguments();

    /** Whether Done may run; a screen that may not shows why. */
    boolean canRun() {
        return true;
    }

    /** Shows the layout under its title, the timeline on the video and the options. */
    void showTool(int layout, int title, String prefix, String label, String[] toolOptions) {
        setContentView(layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        videoPath = getIntent().getStringExtra("videofilename");
        outputPrefix = prefix;
        options = toolOptions;
        ((TextView) findViewById(R.id.txtlable)).setText(label);
        sizeView = (TextView) findViewById(R.id.tv_size);
        // With no options the label stays blank and index 0 points at nothing, so a screen whose
        // options can be empty must refuse Done in canRun.
        if (options.length > 0) {
            sizeView.setText(options[0]);
        }

        VideoLibTrim timeLine = (VideoLibTrim) findViewById(R.id.timeLine);
        // The bars span the editor's duration cut to whole seconds, and setMaxDuration also resets
        // the range to unpicked.
        timeLine.setMaxDuration((int) VideoEditorActivity.durationSeconds);
        timeLine.setVideoURI(Uri.parse(videoPath));
        timeLine.setVideoInformationVisibility(true);

        HorizontalListView optionList = (HorizontalListView) findViewById(R.id.hlist_motion);
        optionList.setAdapter(new OptionAdapter(this, options));
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                sizeView.setText(options[position]);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the editor's pendingVideoLoad flag before leaving. The toolbar's up arrow also
        // comes through here.
        VideoEditorActivity.pendingVideoLoad = true;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done starts a task only when canRun allows it. Every item returns true, so the event
        // counts as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.done && canRun()) {
            new ToolTask().execute();
        }
        return true;
    }

    final class ToolTask extends AsyncTask<Object, Object, String> {
        ArrayList<String> command;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EditToolActivity.this);
            progressDialog.setMessage("Creating Video...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();

            // Strips only the last extension: "clip.mp4" gives "clip", "a.b.mp4" gives "a.b", and
            // a name with no dot stays as it is.
            String videoname = new File(videoPath).getName().replaceAll("\\.[^.]*$", "");
            // The time goes only down to the minute (hour-minute, then day and short month). Two
            // runs in the same minute get the same path, and -y makes ffmpeg overwrite the earlier
            // result.
            AppConfig.outputName = outputPrefix + videoname + "_" + new SimpleDateFormat("HH-mm_dd-MMM").format(new Date());
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
            // As on the other tool screens, zero start and length mean no range was picked: the whole clip.
            if (AppConfig.startTime == 0 && AppConfig.totalDuration == 0) {
                // This writes the full length into the shared field, where it stays until the
                // timeline next moves or is reset.
                AppConfig.totalDuration = VideoEditorActivity.durationSeconds;
            }
            // With -ss and -t before -i, ffmpeg seeks in the input and reads only totalDuration
            // seconds. The command is built here on the main thread, so toolArguments may read
            // views.
            command = new ArrayList<String>(Arrays.asList("/data/data/com.obdevel.videoeditor/ffmpeg", "-y",
                    "-ss", "" + AppConfig.startTime, "-t", "" + AppConfig.totalDuration, "-i", videoPath));
            // Tool arguments sit between the video input and the output path, so any extra input
            // they add, such as a sticker or music file, becomes input 1.
            command.addAll(Arrays.asList(toolArguments()));
            command.add(AppConfig.outputPath);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Blocks this worker thread until ffmpeg's output ends. If ffmpeg cannot start, run
            // prints the error and returns, and onPostExecute still follows.
            FfmpegHelper.run(command.toArray(new String[0]));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after ffmpeg has exited, then hands over to the share
            // screen, which reads AppConfig.outputPath.
            progressDialog.dismiss();
            startActivity(new Intent(getApplicationContext(), ShareVideoActvity.class));
        }
    }
}
