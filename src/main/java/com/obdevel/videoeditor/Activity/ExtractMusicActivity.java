/*
 * Shows a timeline for the video path passed in the intent and, when Done is pressed, runs one
 * ffmpeg job chosen by the "position" extra: MP3 extraction, trimming, reversal, muting or GIF
 * creation. Each job is an AsyncTask whose onPreExecute shows the shared progress dialog and
 * writes AppConfig.outputName and AppConfig.outputPath on the UI thread. Its doInBackground then
 * starts the ffmpeg binary with AppConfig.startTime and AppConfig.totalDuration and reads its
 * output until the process ends. Its onPostExecute dismisses the dialog and opens a result screen.
 * The GIF job is a chain of three tasks: build a palette, render the GIF from it, then delete the
 * temp folder holding the palette.
 */
package com.obdevel.videoeditor.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.ToolbarActivity;
import com.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtractMusicActivity extends ToolbarActivity {
    /**
     * Timeline view from the layout; it is configured only if the layout actually contains
     * R.id.timeLine.
     */
    private VideoLibTrim timeLineView;
    /**
     * Shared by every task: each onPreExecute replaces it, and whichever onPostExecute ends the
     * job dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * timeStamp is set when Done is pressed, before any task starts, so the onPreExecute methods
     * can read it; palettePath is written by GifPaletteTask and read by CreateGifTask.
     */
    String videoPath, timeStamp, palettePath;
    Uri videoUri;
    int toolIndex;
    /**
     * Copied from the static VideoEditorActivity.durationSeconds when this activity instance is
     * created, not when Done is pressed.
     */
    float maxDuration = VideoEditorActivity.durationSeconds;

    /**
     * Runs a blocking ffmpeg reversal of the selected range and returns the command array it
     * built, not any result or exit status. It must be called off the UI thread, as
     * ReverseVideoTask does.
     */
    public static String[] reverseVideo(Context context, String inputPath, String outputPath) {
        String packageName = context.getPackageName();
        // The ffmpeg binary's path is built from the app's own package name under its data
        // directory.
        String path = "/data/data/" + packageName + "/ffmpeg";
        // With -ss placed before -i, ffmpeg seeks in the input; -t gives the length to keep, not
        // the end time. The reverse and areverse filters reverse the video and audio tracks of
        // that range.
        String[] complexCommand = {path, "-y", "-ss", AppConfig.startTime + "", "-t", AppConfig.totalDuration + "", "-i", inputPath, "-vf", "reverse", "-af", "areverse", outputPath};

        String line;
        Process process = null;

        try {
            // redirectErrorStream merges stderr into stdout, so the single reader below drains all
            // of ffmpeg's log output and the process is not stalled by a full pipe.
            process = new ProcessBuilder()
                    .command(complexCommand)
                    .redirectErrorStream(true)
                    .start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            Log.v("DDD->", "---Starting FFMPEG---");

            // drain the output until ffmpeg finishes
            while ((line = reader.readLine()) != null) {
            }
            Log.v("DDD->", "---Ending FFMPEG---");

        } catch (IOException e) {
            e.printStackTrace();
        }

        // process stays null only if start() threw.
        if (process != null) {
            process.destroy();
        }

        return complexCommand;
    }

    @Override
    public void onBackPressed() {
        // Sets the static VideoEditorActivity.pendingVideoLoad flag before the default back
        // handling finishes this screen; the toolbar home button goes through here too.
        VideoEditorActivity.pendingVideoLoad = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extractmusic);

        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videofilename");
        // A missing "position" extra defaults to 0, which selects MP3 extraction.
        toolIndex = intent.getIntExtra("position", 0);

        videoUri = Uri.parse(videoPath);
        System.out.println("VIDEOFILE->" + videoUri.toString());
        // Only indexes 0, 1, 4, 7 and 15 get a title here and a task on Done; any other value
        // keeps the default title, and Done then starts nothing.
        if (toolIndex == 0) {
            getSupportActionBar().setTitle(R.string.title_extract_mp3);
        } else if (toolIndex == 1) {
            getSupportActionBar().setTitle(R.string.title_trim_video);
        } else if (toolIndex == 4) {
            getSupportActionBar().setTitle(R.string.title_reverse_video);
        } else if (toolIndex == 7) {
            getSupportActionBar().setTitle(R.string.title_mute_video);
        } else if (toolIndex == 15) {
            getSupportActionBar().setTitle(R.string.title_gif);
        }

        timeLineView = (VideoLibTrim) findViewById(R.id.timeLine);
        if (timeLineView != null) {
            // The float duration is truncated, not rounded; for example 12.9 seconds becomes 12.
            timeLineView.setMaxDuration((int) maxDuration);
            timeLineView.setVideoURI(videoUri);
            timeLineView.setVideoInformationVisibility(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.done:
                // The pattern gives names like "14-05_03-Mar", which change only once a minute.
                // Two runs in the same minute produce the same output name, and the -y flag makes
                // ffmpeg overwrite the earlier file.
                SimpleDateFormat s = new SimpleDateFormat("HH-mm_dd-MMM");
                timeStamp = s.format(new Date());

                // Both values at zero means no range was picked on the timeline, so the whole clip
                // is used. For example, with maxDuration 12.5 this sets startTime 0, totalDuration
                // 12.5 and endTime 12.5. -t takes that length, totalDuration, not the end.
                if (AppConfig.startTime == 0 && AppConfig.totalDuration == 0) {
                    AppConfig.startTime = 0;
                    AppConfig.totalDuration = maxDuration;
                    AppConfig.endTime = maxDuration;
                }

                // Each task reads AppConfig.startTime and totalDuration when its background step
                // runs, so the defaults set just above are already in place.
                if (toolIndex == 0) {
                    new ExtractAudioTask().execute();
                } else if (toolIndex == 1) {
                    new CutVideoTask().execute();
                } else if (toolIndex == 4) {
                    new ReverseVideoTask().execute();
                } else if (toolIndex == 7) {
                    new MuteVideoTask().execute();
                } else if (toolIndex == 15) {
                    new GifPaletteTask().execute();
                }

                break;
            default:
                break;
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Deletes the whole temp folder under the app folder, which holds the GIF palette, on a
     * background thread.
     */
    final class CleanTempTask extends AsyncTask<Object, String, Object> {
        @Override
        protected final Object doInBackground(Object[] params) {
            AppConfig.deleteFolder(new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/"));
            return null;
        }
    }

    /**
     * Trims the selected range into an .mp4 under AppConfig.outputDirectory.
     */
    final class CutVideoTask extends AsyncTask<Object, String, Object> {

        private String cutVideo() {
            try {
                // "-c copy" copies the streams without re-encoding, which is fast, but the cut can
                // only start on a keyframe, so the start may shift from AppConfig.startTime.
                String[] complexCommand = {"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", "" + AppConfig.startTime, "-t", "" + AppConfig.totalDuration, "-i", videoPath, "-c", "copy", "-strict", "experimental", AppConfig.outputPath};
                String line;
                Process process = new ProcessBuilder().command(complexCommand).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                while ((line = reader.readLine()) != null) {
                    Log.d("", "***" + line + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();

            } catch (IOException e) {
                Log.v("", "Catch memory");
                e.printStackTrace();
            }

            // Always returns null; onPostExecute does not look at the result, so the share screen
            // opens even if ffmpeg failed.
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return cutVideo();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            Intent intent = new Intent(ExtractMusicActivity.this, ShareVideoActvity.class);
            startActivity(intent);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExtractMusicActivity.this);
            progressDialog.setMessage("Cutting Video...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            String noextfileName = "Vid";
            try {
                // Each extension string is removed wherever it appears in the name. For example,
                // "holiday.mkv" gives "holiday" and an output like
                // "Trim_holiday_14-05_03-Mar.mp4"; if any step throws, the name falls back to
                // "Vid".
                noextfileName = new File(videoPath).getName().replace(".mp4", "").replace(".mkv", "")
                        .replace(".3gp", "").replace(".avi", "").replace(".vob", "");
            } catch (Exception e) {
            }

            AppConfig.outputName = "Trim_" + noextfileName + "_" + timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }
    }

    final class ReverseVideoTask extends AsyncTask<Object, String, Object> {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Uses the static helper with the outputPath set in onPreExecute; the returned command
            // array is discarded.
            reverseVideo(ExtractMusicActivity.this, videoPath, AppConfig.outputPath);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            Intent intent = new Intent(ExtractMusicActivity.this, ShareVideoActvity.class);
            startActivity(intent);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExtractMusicActivity.this);
            progressDialog.setTitle("Reversing Video...");
            progressDialog.setMessage("Sit back and relax.. This may take min while, depending on file size.");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // Unlike the other tasks, the fallback "Vid" is assigned inside the catch, and the
            // exception is printed.
            String noextfileName;
            try {
                noextfileName = new File(videoPath).getName().replace(".mp4", "").replace(".mkv", "")
                        .replace(".3gp", "").replace(".avi", "").replace(".vob", "");
            } catch (Exception e) {
                e.printStackTrace();
                noextfileName = "Vid";
            }
            AppConfig.outputName = "Reverse_" + noextfileName + "_" + timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }
    }

    final class MuteVideoTask extends AsyncTask<Object, String, Object> {

        private String muteVideo() {
            try {
                // "-vcodec copy" keeps the video stream as it is, and "-an" drops every audio
                // stream.
                String[] complexCommand = {"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", "" + AppConfig.startTime, "-t", "" + AppConfig.totalDuration, "-i", videoPath, "-vcodec", "copy", "-an", AppConfig.outputPath};
                String line;
                Process process = new ProcessBuilder().command(complexCommand).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                while ((line = reader.readLine()) != null) {
                    Log.d("", "***" + line + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();

                return null;

            } catch (IOException e) {
                Log.v("", "Catch memory");
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return muteVideo();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            // The intent is built with the application context but started from this activity, so
            // it opens in this activity's task.
            Intent intent = new Intent(getApplicationContext(), ShareVideoActvity.class);
            startActivity(intent);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExtractMusicActivity.this);
            progressDialog.setMessage("Mutting AlbumVideoFragment...");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            String noextfileName = "Vid";
            try {
                noextfileName = new File(videoPath).getName().replace(".mp4", "").replace(".mkv", "")
                        .replace(".3gp", "").replace(".avi", "").replace(".vob", "");
            } catch (Exception e) {
            }

            AppConfig.outputName = "Mute_" + noextfileName + "_" + timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }
    }

    /**
     * Encodes the audio of the range to AppConfig.audioFolder as "Audio_<stamp>.mp3", then renames
     * it after the source video once ffmpeg ends.
     */
    final class ExtractAudioTask extends AsyncTask<Object, Object, Object> {

        private String extractAudio() {
            try {
                // -vn drops the video and the audio stream is encoded as MP3 into the .mp3 path
                // set in onPreExecute.
                String[] complexCommand = {"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", AppConfig.startTime + "", "-t", AppConfig.totalDuration + "", "-i", videoPath, "-y", "-vn", "-acodec", "libmp3lame", "-strict", "experimental", AppConfig.outputPath};
                String line;
                Process process = new ProcessBuilder().command(complexCommand).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));

                while ((line = reader.readLine()) != null) {
                    Log.d("", "***" + line + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();

            } catch (IOException e) {
                Log.v("", "Catch memory");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return extractAudio();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();

            // Runs after ffmpeg has exited, so the finished file can be renamed. If the name
            // cannot be derived, "Audio" is used instead.
            String noextfileName = "Audio";
            try {
                noextfileName = new File(videoPath).getName().replace(".mp4", "").replace(".mkv", "")
                        .replace(".3gp", "").replace(".avi", "").replace(".vob", "");
            } catch (Exception e) {
            }
            SimpleDateFormat s = new SimpleDateFormat("HH-mm_dd-MMM");
            // A fresh local timestamp hides the field, so the final name can carry a later minute
            // than the one used in onPreExecute.
            String timeStamp = s.format(new Date());
            AppConfig.outputName = noextfileName + "_" + timeStamp;

            File from = new File(AppConfig.outputPath);
            // For example, "song.mp4" processed at 14:07 on 3 March is moved to audioFolder +
            // "song_14-07_03-Mar.mp3"; the file stays in the same folder and only its name
            // changes.
            File to = new File(AppConfig.audioFolder + AppConfig.outputName + ".mp3");
            from.renameTo(to);

            Intent intent = new Intent(ExtractMusicActivity.this, SavedItemActivity.class);
            // Opens SavedItemActivity with "Value" set to 1.
            intent.putExtra("Value", 1);
            startActivity(intent);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ExtractMusicActivity.this);
            progressDialog.setMessage("Extracting Mp3...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            // A horizontal bar with a maximum of 100, unlike the spinners used by the other tasks;
            // onProgressUpdate sets its position.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.show();

            AppConfig.outputName = "Audio_" + timeStamp;
            AppConfig.outputPath = AppConfig.audioFolder + AppConfig.outputName + ".mp3";
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Treats the progress values as strings and parses the first one as an integer
            // position for the bar.
            String[] progress = (String[]) values;
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * First of two ffmpeg passes for a GIF: it builds a colour palette image from the selected
     * range.
     */
    final class GifPaletteTask extends AsyncTask<Object, String, Object> {

        private String createPalette() {
            try {
                // palettegen picks a palette from frames sampled at 10 fps and scaled to 320
                // pixels wide; -1 keeps the aspect ratio and lanczos sets the scaling filter.
                String[] complexCommand = {"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", AppConfig.startTime + "", "-t", AppConfig.totalDuration + "", "-i", videoPath, "-vf", "fps=10,scale=320:-1:flags=lanczos,palettegen", palettePath};
                String line;
                Process process = new ProcessBuilder().command(complexCommand).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                while ((line = reader.readLine()) != null) {
                    Log.d("", "***" + line + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();

            } catch (IOException e) {
                Log.v("", "Catch memory");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return createPalette();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Started here so the palette file exists before the second pass runs. The dialog
            // stays on screen, and CreateGifTask dismisses it.
            new CreateGifTask().execute();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ExtractMusicActivity.this);
            progressDialog.setMessage("Converting Gif...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // mkdir creates only the last folder level, so the app folder under baseDirectory must
            // already exist.
            if (!new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/").exists())
                new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/").mkdir();

            // Stored in the field so CreateGifTask can read the same palette path.
            palettePath = (AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/palette.png");
        }
    }

    final class CreateGifTask extends AsyncTask<Object, String, Object> {

        private String createGif() {
            try {
                // The palette is the second input, [1:v]. The same fps and scale chain as in
                // palettegen is applied before paletteuse maps each frame to that palette.
                String[] complexCommand = {"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", AppConfig.startTime + "", "-t", AppConfig.totalDuration + "", "-i", videoPath, "-i", palettePath, "-filter_complex", "fps=10,scale=320:-1:flags=lanczos[x];[x][1:v]paletteuse", AppConfig.outputPath};
                String line;
                Process process = new ProcessBuilder().command(complexCommand).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                while ((line = reader.readLine()) != null) {
                    Log.d("", "***" + line + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();

            } catch (IOException e) {
                Log.v("", "Catch memory");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return createGif();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Deletes the palette's temp folder on another background thread while the share
            // screen opens.
            new CleanTempTask().execute();

            if (progressDialog != null)
                progressDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), ShareVideoActvity.class);
            startActivity(intent);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // GIF names carry only the timestamp, not the source file name, and are written to
            // AppConfig.outputDirectory.
            AppConfig.outputName = "GIF_" + timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".gif";
        }
    }
}
