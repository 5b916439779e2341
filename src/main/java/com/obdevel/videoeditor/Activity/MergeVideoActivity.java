/*
 * Lets the user collect up to five video clips, trim each one on a timeline, then re-encode every
 * clip to one shared frame size and join them into a single file. Clip data lives in parallel
 * lists in a VideoMergeState (paths, start and end times, widths, heights, temp paths), all
 * indexed by clip position. The first clip comes from the launching intent and later ones come
 * back from a gallery activity. Whenever the selection changes, resetClipTimes saves the timeline
 * range for the clip being left before loadClip shows the new one. On "done", a chain of
 * AsyncTasks encodes clip 0, then each further clip, then concatenates the temp files and opens
 * the share screen; the tasks pass the clip index and output path through currentIndex and
 * AppConfig.outputPath, so they must run strictly one after another.
 */
package com.obdevel.videoeditor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.ToolbarActivity;
import com.bumptech.glide.Glide;
import com.AppConfig;
import com.FfmpegHelper;
import com.VideoMergeState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MergeVideoActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Trim timeline view, looked up again on every loadClip call.
     */
    private VideoLibTrim timeLine;
    Uri videoUri;
    ImageButton addVideoButton;
    /**
     * Index of the clip being encoded, shared by the chained encode tasks, each of which advances
     * it in onPostExecute.
     */
    int currentIndex;
    /**
     * Parallel lists where each index describes one clip; every append and replace touches all of
     * them together so the indexes stay aligned.
     */
    VideoMergeState mergeState = new VideoMergeState();
    ProgressDialog progressDialog;
    double scaleRatio;
    /**
     * Output frame size as "WIDTHxHEIGHT", built in the done handler and passed to every
     * encodeClip call.
     */
    String targetSize;
    /**
     * Clip currently shown on the timeline; resetClipTimes writes the timeline range back to this
     * index.
     */
    int selectedIndex;
    View videoPathView1, videoPathView2, videoPathView3, videoPathView4, videoPathView5;
    ImageView thumbnail1, thumbnail2, thumbnail3, thumbnail4, thumbnail5;
    /**
     * Static flag set just before the gallery opens and cleared when a usable path comes back.
     */
    static boolean launchingGallery;
    /**
     * Frame size of the most recent successful readVideoMetadata call, read by addClip.
     */
    int frameWidth, frameHeight;
    String videoFileName, returnedVideoPath;
    /**
     * Start time given to every newly added clip, so each clip starts out untrimmed at 0.
     */
    float startTime = 0;
    float videoDurationSec;

    // Stores the range picked on the timeline as the trim range of the clip at the given index.
    private void resetClipTimes(int index) {
        // Removing and then adding at the same index replaces the value in place, so the lists
        // stay aligned with clipPaths; index must already exist in both lists. The int cast drops
        // fractions, for example 4.9 s becomes 4.
        mergeState.startTimes.remove(index);
        mergeState.startTimes.add(index, (int)AppConfig.startTime);
        mergeState.endTimes.remove(index);
        mergeState.endTimes.add(index, (int)AppConfig.endTime);
    }

    /**
     * Appends one entry to each of the five lists. It reads the fields set by readVideoMetadata,
     * so that call must come first. A new clip's range is the whole clip, from 0 to its duration
     * truncated to seconds; for example, 12.7 s gives 0 to 12.
     */
    private void addClip(String clipPath) {
        mergeState.clipPaths.add(clipPath);
        mergeState.startTimes.add((int) startTime);
        mergeState.endTimes.add((int) videoDurationSec);
        mergeState.widths.add(frameWidth);
        mergeState.heights.add(frameHeight);
    }

    /**
     * Marks clipIndex as the clip whose trim range resetClipTimes will later store, then shows
     * it on the timeline. The timeline's maximum is the duration readVideoMetadata reads of it here.
     */
    private void loadClip(String clipPath, int clipIndex) {
        readVideoMetadata(clipPath);
        selectedIndex = clipIndex;
        videoUri = Uri.parse(clipPath);
        // The view is fetched on every call and guarded against null, so a layout without the
        // timeline still records the selection.
        timeLine = (VideoLibTrim) findViewById(R.id.timeLine);
        if(timeLine !=null) {
            timeLine.setMaxDuration((int) videoDurationSec);
            timeLine.setVideoURI(videoUri);
            timeLine.setVideoInformationVisibility(true);
        }
    }

    /**
     * Reads the duration and the size of a frame into fields for addClip and loadClip to use. A
     * listed exception stops the reads, and any field not yet assigned keeps the value from the
     * previous clip.
     */
    private void readVideoMetadata(String videoPath) {
        if (videoPath != null) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

                metaRetriever.setDataSource(getApplicationContext(), Uri.parse(videoPath));
                // METADATA_KEY_DURATION is a millisecond count given as a string; a null result
                // makes parseLong throw, which the catch blocks swallow.
                long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                frameWidth = metaRetriever.getFrameAtTime().getWidth();
                frameHeight = metaRetriever.getFrameAtTime().getHeight();

                // Milliseconds to seconds as a float; for example, 12700 ms becomes 12.7.
                videoDurationSec = (float) duration / 1000;
                metaRetriever.release();

            } catch (IllegalArgumentException ignored) {
            } catch (NullPointerException ignored) {
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one onClick passes when it opens the gallery; only a picked video
        // (RESULT_OK) comes back with a path.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // The gallery activity returns the chosen path in the "videofilemerge" extra.
            returnedVideoPath =  data.getStringExtra("videofilemerge");
            // Paths of six characters or fewer are ignored, and no clip is added for them.
            if(returnedVideoPath.length()>6) {
                launchingGallery = false;
                // Read metadata first, because addClip reads the frame fields. Then load the clip
                // just appended, at the last index, as the selected clip.
                readVideoMetadata(returnedVideoPath);
                addClip(returnedVideoPath);
                String clipPath = mergeState.clipPaths.get(mergeState.clipPaths.size() - 1);
                loadClip(clipPath, mergeState.clipPaths.size() - 1);

                // Every thumbnail up to the current clip count is reloaded, and the slot for the
                // newest clip is made visible. For example, with three clips, thumbnails 1 to 3
                // are filled and slot 3 is shown.
                if (mergeState.clipPaths.size() == 1) {
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(0))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail1);
                } else if (mergeState.clipPaths.size() == 2) {
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(0))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail1);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(1))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail2);
                    videoPathView2.setVisibility(View.VISIBLE);
                } else if (mergeState.clipPaths.size() == 3) {
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(0))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail1);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(1))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail2);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(2))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail3);
                    videoPathView3.setVisibility(View.VISIBLE);
                } else if (mergeState.clipPaths.size() == 4) {
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(0))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail1);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(1))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail2);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(2))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail3);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(3))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail4);
                    videoPathView4.setVisibility(View.VISIBLE);
                } else if (mergeState.clipPaths.size() == 5) {
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(0))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail1);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(1))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail2);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(2))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail3);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(3))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail4);
                    Glide.with(getApplicationContext())
                            .load(mergeState.clipPaths.get(4))
                            .placeholder(R.drawable.ic_overlay)
                            .centerCrop()
                            .into(thumbnail5);
                    videoPathView5.setVisibility(View.VISIBLE);
                }

            }
        }
    }
    @Override
    public void onBackPressed() {
        // Sets the static VideoEditorActivity flag before the default back handling finishes this
        // activity.
        VideoEditorActivity.pendingVideoLoad = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the add button and the five clip slots registered in onCreate.
        if (v.getId() == R.id.btnaddvideo) {
            // The clip being left keeps the range picked for it before the gallery opens.
            resetClipTimes(selectedIndex);
            // Playback on the shared player is paused before another screen or clip takes over.
            if (VideoLibTrim.player.isPlaying()) {
                timeLine.pausePlayback();
            }
            // The cap of five matches the five thumbnail slots that onActivityResult can fill.
            if (mergeState.clipPaths.size() < 5) {
                Intent i = new Intent(MergeVideoActivity.this, VideoGalleryActivity.class);
                launchingGallery = true;
                // Request code 2 is the value onActivityResult checks.
                startActivityForResult(i,2);
            } else {
                Toast.makeText(getApplicationContext(),"Maximum 5 video Merge..",Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.mvideopath1) {
            // Each slot only responds once its clip exists. It first saves the current clip's
            // range, then makes the tapped clip the selected one.
            if (mergeState.clipPaths.size() > 0) {
                resetClipTimes(selectedIndex);
                String clipPath = mergeState.clipPaths.get(0);
                loadClip(clipPath, 0);
            }
        } else if (v.getId() == R.id.mvideopath2) {
            if (mergeState.clipPaths.size() >= 2) {
                resetClipTimes(selectedIndex);
                String clipPath = mergeState.clipPaths.get(1);
                loadClip(clipPath, 1);
            }
        } else if (v.getId() == R.id.mvideopath3) {
            if (mergeState.clipPaths.size() >= 3) {
                resetClipTimes(selectedIndex);
                String clipPath = mergeState.clipPaths.get(2);
                loadClip(clipPath, 2);
            }
        } else if (v.getId() == R.id.mvideopath4) {
            if (mergeState.clipPaths.size() >= 4) {
                resetClipTimes(selectedIndex);
                String clipPath = mergeState.clipPaths.get(3);
                loadClip(clipPath, 3);
            }
        } else if (v.getId() == R.id.mvideopath5 && mergeState.clipPaths.size() == 5) {
            resetClipTimes(selectedIndex);
            String clipPath = mergeState.clipPaths.get(4);
            loadClip(clipPath, 4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videomerge);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_merge_video));

        // The path passed in the "videofilename" extra becomes clip 0.
        videoFileName = getIntent().getStringExtra("videofilename");
        videoUri = Uri.parse(videoFileName);
        // All lists start empty, so the launching clip lands at index 0 and each later clip's
        // index matches its slot.
        mergeState.clipPaths.clear();
        mergeState.startTimes.clear();
        mergeState.endTimes.clear();
        mergeState.tempPaths.clear();
        mergeState.widths.clear();
        mergeState.heights.clear();
        // Metadata must be read before addClip copies the frame size and duration.
        readVideoMetadata(videoFileName);
        addClip(videoFileName);

        videoPathView1 = findViewById(R.id.mvideopath1);
        videoPathView2 = findViewById(R.id.mvideopath2);
        videoPathView3 = findViewById(R.id.mvideopath3);
        videoPathView4 = findViewById(R.id.mvideopath4);
        videoPathView5 = findViewById(R.id.mvideopath5);
        // Each slot layout holds its own ImageView with id videopath, used for that clip's
        // thumbnail.
        thumbnail1 = (ImageView) videoPathView1.findViewById(R.id.videopath);
        thumbnail2 = (ImageView) videoPathView2.findViewById(R.id.videopath);
        thumbnail3 = (ImageView) videoPathView3.findViewById(R.id.videopath);
        thumbnail4 = (ImageView) videoPathView4.findViewById(R.id.videopath);
        thumbnail5 = (ImageView) videoPathView5.findViewById(R.id.videopath);
        addVideoButton = (ImageButton) findViewById(R.id.btnaddvideo);

        addVideoButton.setOnClickListener(this);
        videoPathView1.setOnClickListener(this);
        videoPathView2.setOnClickListener(this);
        videoPathView3.setOnClickListener(this);
        videoPathView4.setOnClickListener(this);
        videoPathView5.setOnClickListener(this);

        if (mergeState.clipPaths.size() == 1) {
            Glide.with(getApplicationContext())
                    .load(mergeState.clipPaths.get(0))
                    .placeholder(R.drawable.ic_overlay)
                    .centerCrop()
                    .into(thumbnail1);
        }
        // At this point the only clip is index 0, so the launching clip is selected and shown on
        // the timeline.
        String clipPath = mergeState.clipPaths.get(mergeState.clipPaths.size() - 1);
        loadClip(clipPath, mergeState.clipPaths.size() - 1);
        // Empties and recreates the temp folder before any encoding writes Vid_N files into it.
        CreateTempDirTask dir = new CreateTempDirTask();
        dir.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home :
                onBackPressed();
                return true;
            case R.id.done :
                // The selected clip takes the range picked on the timeline before its values are
                // encoded.
                resetClipTimes(selectedIndex);
                try{
                    // Smallest and largest width across all clips. They are tracked separately, so
                    // they may come from different clips.
                    int smallWidth = mergeState.widths.get(0), largeWidth = mergeState.widths.get(0);
                    for (int size : mergeState.widths) {
                        if (size < smallWidth) {
                            smallWidth = size;
                        }
                        if (size > largeWidth) {
                            largeWidth = size;
                        }
                    }

                    // The same minimum and maximum search, applied to heights.
                    int smallHeight = mergeState.heights.get(0), largeHeight = mergeState.heights.get(0);
                    for (int size : mergeState.heights) {
                        if (size < smallHeight) {
                            smallHeight = size;
                        }
                        if (size > largeHeight) {
                            largeHeight = size;
                        }
                    }

                    // Output size is derived from the smallest frame, scaled by the largest frames' aspect ratio
                    scaleRatio = (double) largeWidth / largeHeight;
                    // Portrait example: widths 1080 and 720, heights 1920 and 1280. The ratio is
                    // 1080/1920 = 0.5625, so width = 720 and height = (int)(720 / 0.5625) = 1280.
                    int width;
                    int height;
                    // Example: widths 1920 and 1280, heights 1080 and 720. The ratio is 1920/1080
                    // ≈ 1.78 and smallHeight is 720, so height = 720 and width = (int)(720 × 1.78)
                    // = 1280, keeping the clips' landscape orientation (portrait likewise).
                    if(scaleRatio > 1){
                        height = smallHeight;
                        width = (int)(height * scaleRatio);
                    }
                    else if(scaleRatio < 1){
                        width = smallWidth;
                        height = (int)(smallWidth / scaleRatio);
                    }
                    else
                    {
                        width = smallWidth;
                        height = smallHeight;
                    }
                    targetSize = width+"x"+ height;
                }catch (ArithmeticException e){
                    e.printStackTrace();
                }

                // The size is computed either way, but encoding only starts with at least two
                // clips, which EncodeStartTask relies on when it moves on to index 1.
                if(mergeState.clipPaths.size()>1) {
                    EncodeStartTask encodeStartTask = new EncodeStartTask();
                    encodeStartTask.execute();
                }else{
                    Toast.makeText(getApplicationContext(),"At leaset two video selected..",Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Encodes clip 0 into temp/Vid_0.mp4 and starts the per-clip chain. onPreExecute runs on the
     * UI thread before doInBackground, so the output path is set before the encode reads it.
     */
    final class EncodeStartTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arg) {
            // Start and end are passed as whole-second strings, with the target size shared by all
            // clips.
            FfmpegHelper.encodeClip(mergeState.clipPaths.get(currentIndex),
                    mergeState.startTimes.get(currentIndex) + "",
                    mergeState.endTimes.get(currentIndex) + "",
                    targetSize, AppConfig.outputPath);
            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The chain always begins at clip 0.
            currentIndex = 0;

            progressDialog = new ProgressDialog(MergeVideoActivity.this);
            progressDialog.setTitle("Merge Videos...");
            progressDialog.setMessage("Sit back and relax. This may take Min while, depending on file size.");
            // The dialog cannot be cancelled and stays up until ConcatVideosTask dismisses it.
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // Temp files are named by clip index, Vid_0.mp4, Vid_1.mp4 and so on. tempPaths
            // therefore lists them in clip order for the concat step, starting empty on each run.
            AppConfig.outputPath = AppConfig.baseDirectory + "/" + AppConfig.appFolder
                    + "/temp/Vid_" + currentIndex + ".mp4";
            mergeState.tempPaths.clear();
            mergeState.tempPaths.add(AppConfig.outputPath);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Moves to clip 1 and hands over to EncodeClipTask; the done handler guarantees that
            // clip 1 exists.
            currentIndex++;
            EncodeClipTask encodeClipTask = new EncodeClipTask();
            encodeClipTask.execute();

        }
    }

    /**
     * Encodes one clip per run and then starts either the next run or the concat. With three
     * clips: the start task encodes 0 and sets the index to 1; this task encodes 1 and sets it to
     * 2, then encodes 2 and sets it to 3; 3 is not below 3, so the concat runs.
     */
    final class EncodeClipTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arg) {
            FfmpegHelper.encodeClip(mergeState.clipPaths.get(currentIndex),
                    mergeState.startTimes.get(currentIndex) + "",
                    mergeState.endTimes.get(currentIndex) + "",
                    targetSize, AppConfig.outputPath);
            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // The output path and its tempPaths entry are set for the current index before the
            // background encode reads AppConfig.outputPath.
            AppConfig.outputPath = AppConfig.baseDirectory + "/" + AppConfig.appFolder
                    + "/temp/Vid_" + currentIndex + ".mp4";
            mergeState.tempPaths.add(AppConfig.outputPath);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            currentIndex++;

            // The chain continues while an unencoded clip remains.
            if (mergeState.clipPaths.size() > currentIndex) {
                EncodeClipTask encodeClipTask = new EncodeClipTask();
                encodeClipTask.execute();

            } else {
                ConcatVideosTask concatVideosTask = new ConcatVideosTask();
                concatVideosTask.execute();
            }
        }
    }

    /**
     * Joins the temp clips into one file in the output directory, then clears the temp folder and
     * opens the share screen.
     */
    final class ConcatVideosTask extends AsyncTask {

        // Joins the encoded temp clips with the ffmpeg concat demuxer and logs its output.
        private String runFfmpegConcat() {
            try{
                ArrayList<String> tempPaths = mergeState.tempPaths;
                // By now onPreExecute has switched AppConfig.outputPath from the last temp file to
                // the final output file.
                String outputPath = AppConfig.outputPath;
                String concatList = FfmpegHelper.createConcatList(tempPaths);
                try {
                    // Runs the ffmpeg binary at a fixed app data path. It uses the concat demuxer
                    // with stream copy, so nothing is re-encoded and the join depends on every
                    // temp file sharing the size set by targetSize. -y overwrites an existing
                    // output.
                    Process process = new ProcessBuilder(
                            "/data/data/com.obdevel.videoeditor/ffmpeg",
                            "-y", "-f", "concat", "-i", concatList, "-c", "copy", outputPath)
                            .redirectErrorStream(true).start();
                    // Stderr is merged into stdout, so this one reader drains all of ffmpeg's
                    // output. Reading to end of stream waits until ffmpeg closes its output.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    Log.v("", "---Starting FFMPEG---");
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        Log.v("", "***" + line + "***");
                    }
                    Log.v("", "---Ending FFMPEG---");
                    process.destroy();
                    // Both this path and the catch paths return null, so onPostExecute cannot tell
                    // whether the join succeeded.
                    return null;
                } catch (IOException e) {
                    Log.v("", "SAmple Catch memory");
                    e.printStackTrace();
                }
            }catch(Throwable e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            return runFfmpegConcat();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // The name holds only hour, minute, day and month, so two merges within the same
            // minute share a name and the later one overwrites the earlier.
            AppConfig.outputName = "VidMerge_" + new SimpleDateFormat("HH-mm_dd-MMM").format(new Date());
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName + ".mp4";
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The temp clips are deleted and the folder recreated for the next merge. The share
            // screen then opens with no extras.
            CreateTempDirTask dir = new CreateTempDirTask();
            dir.execute();

            Intent joinedVideoIntent = new Intent(getApplicationContext(), ShareVideoActvity.class);
            startActivity(joinedVideoIntent);
        }
    }

    /**
     * Deletes the temp folder on a background thread, then recreates it on the UI thread. mkdir
     * creates only the last folder, so the app folder above it must already exist.
     */
    final class CreateTempDirTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arg) {
            AppConfig.deleteFolder(new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/"));
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (!(new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/").exists())) {
                new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp/").mkdir();
            }
        }
    }
}
