/*
 * Shows one video with a play/pause toggle and a seek bar, and offers a grid of editing tools that
 * either open another screen with the video path or run a bundled ffmpeg binary in background
 * tasks. onCreate loads an interstitial ad, then runs initializeEditor once storage permissions
 * are held, either directly below API 23 or from onRequestPermissionsResult. initializeEditor
 * creates the output folders in AppConfig, resolves the video path, reads the duration and starts
 * ChmodFfmpegTask so the binary can be executed. The split and convert tasks each build an output
 * path in AppConfig in onPreExecute, run ffmpeg on it in the background and close the shared
 * progress dialog when done. The play button and the video view share one toggle counter whose
 * parity decides play or pause, and the video URI is only set on the first toggle, with a
 * thumbnail shown until then.
 */
package com.obdevel.videoeditor.Activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.AppConfig;
import com.AssetCopier;
import com.FullScreenDialog;
import com.bumptech.glide.Glide;
import com.MenuGridAdapter;
import com.OptionAdapter;
import com.ToolbarActivity;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.Views.HorizontalListView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as the click listener for the tool grid and as the seek bar listener. Several fields are
 * static, so their values carry over between instances of this screen.
 */
public class VideoEditorActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * This is static and shared by every instance. It is read by the split dialog and is 0 when the
     * opened video's duration does not parse.
     */
    public static float durationSeconds;
    /**
     * Set to true at the end of initializeEditor. The first touch on the video or the first play
     * click sets the URI, hides the thumbnail and clears it, so the video is not loaded until it
     * is first played.
     */
    public static boolean pendingVideoLoad;
    /**
     * Counts grid clicks across all instances; the 1st, 3rd, 5th and later odd clicks try to show
     * the interstitial.
     */
    public static int adClickCount;
    /**
     * Number of parts chosen in the split dialog, from 2 to 10. It is reset to 2 each time the
     * dialog opens.
     */
    int splitCount;
    /**
     * A single dialog reference used by both tasks. Each task's onPreExecute replaces it, and
     * dismissProgressDialog closes whichever one is current.
     */
    ProgressDialog progressDialog;
    /**
     * Created in initializeEditor, used there for the duration and later for snapshot frames, and
     * released in onDestroy.
     */
    MediaMetadataRetriever metadataRetriever;
    Uri videoUri;
    View editorActivityView;
    GridView menuGrid;
    ImageButton playButton;
    ImageView thumbnailImage;
    InterstitialAd interstitialAd;
    /**
     * Path of the edited video, passed as the "videofilename" extra to every tool screen and used
     * as the ffmpeg input.
     */
    String videoPath;
    /**
     * Extension for the convert output, stored with its leading dot, for example ".mkv".
     */
    String outputExtension;
    /**
     * Playback position in milliseconds, taken when a snapshot is captured.
     */
    int currentPosition;
    /**
     * Length of each split part in whole seconds. The split dialog computes it and SplitVideoTask
     * reads it.
     */
    int segmentSeconds;
    private Handler handler;
    /**
     * Request code sent with the storage permission request and checked again in
     * onRequestPermissionsResult.
     */
    int permissionRequestCode;
    /**
     * Counts play toggles. An odd value after incrementing means play and an even value means
     * pause.
     */
    int playToggleCount;
    private AppConfig utils;
    private SeekBar videoSeekBar;
    VideoView videoView;
    private TextView currentTimeText;
    private TextView durationText;
    /**
     * Asset names to copy into the app's data directory. Only index 0 is read.
     */
    public String[] ffmpegAssetNames = new String[]{"ffmpeg"};


    public VideoEditorActivity() {
        // A Handler created without a Looper binds to the creating thread, which for an activity
        // is the main thread, so progressUpdater runs where it may touch views.
        handler = new Handler();
        permissionRequestCode = 201;
        playToggleCount = 0;
    }

    /**
     * The null and isShowing checks let this run when no task has started yet or when the dialog
     * is already closed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    /**
     * Each tick copies the VideoView position and duration into the seek bar and the two labels,
     * then reposts itself 100 ms later. The loop keeps going until removeCallbacks is called in
     * onDestroy or when a seek drag starts.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            videoSeekBar.setProgress(videoView.getCurrentPosition());
            // The max is refreshed on every tick because the duration may not be known yet when
            // playback starts. Seek bar units are therefore milliseconds.
            videoSeekBar.setMax(videoView.getDuration());
            handler.postDelayed(this, 100);
            durationText.setText(VideoGalleryActivity.formatDuration(videoView.getDuration()) + "");
            currentTimeText.setText(VideoGalleryActivity.formatDuration(videoView.getCurrentPosition()) + "");

        }
    };

    /**
     * Posts only the first tick; progressUpdater schedules every later one itself.
     */
    final void startProgressUpdates() {

        handler.postDelayed(progressUpdater, 100);

    }

    private void initializeEditor() {
        // All paths below are built on the external storage root. Each folder path ends with "/"
        // so a file name can be appended directly, as the tasks do with outputDirectory.
        AppConfig.baseDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).toString();
        AppConfig.createFolder("/" + AppConfig.appFolder + "/" + AppConfig.snapshotFolderName);
        AppConfig.createFolder("/" + AppConfig.appFolder + "/" + AppConfig.audioFolderName);
        AppConfig.createFolder("/" + AppConfig.appFolder + "/" + AppConfig.outputFolderName);

        AppConfig.outputDirectory = AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/" + AppConfig.outputFolderName + "/";
        AppConfig.snapshotFolderPath = AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/" + AppConfig.snapshotFolderName + "/";
        AppConfig.audioFolder = AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/" + AppConfig.audioFolderName + "/";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // For a share intent, the content URI is resolved to a file path through the DATA column.
        // The raw URI path is used when the query gives no such column or row. Otherwise the path
        // comes from the "videofilename" extra.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {

            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri != null) {
                    String[] filePathColumn = {MediaStore.Video.Media.DATA};

                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        // moveToFirst fails on an empty result and getColumnIndex returns -1 when
                        // the provider has no DATA column. In both cases videoPath stays null, and
                        // the fallback below uses the URI path.
                        if (cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1) {
                            videoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        }
                        cursor.close();
                    }
                    if (videoPath == null) {
                        videoPath = uri.getPath();
                    }
                }
            }
        } else {
            videoPath = intent.getStringExtra("videofilename");
        }

        videoView = (VideoView) findViewById(R.id.ivPreview);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        videoSeekBar = (SeekBar) findViewById(R.id.seekBarVideo);
        currentTimeText = (TextView) findViewById(R.id.txtTime);
        durationText = (TextView) findViewById(R.id.txtDuration);
        thumbnailImage = (ImageView) findViewById(R.id.tempImage);
        // Parsed now but applied to the VideoView only on the first play, through
        // pendingVideoLoad.
        videoUri = Uri.parse(videoPath);
        menuGrid = (GridView) findViewById(R.id.grid_menu);
        // The adapter's item positions are the numbers that onItemClick maps to tools.
        menuGrid.setAdapter(new MenuGridAdapter(this));
        menuGrid.setOnItemClickListener(this);

        try {
            durationSeconds = 0;
            metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(getApplicationContext(), Uri.parse(videoPath));
            } catch (RuntimeException e) {
            }
            String time = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is a millisecond string, so "125400" becomes 125.4 s. A null
            // or non-numeric value throws NumberFormatException, which is caught below.
            // durationSeconds then stays 0, not a value from an earlier video.
            durationSeconds = Long.parseLong(time) / 1000f;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Seconds are turned back into milliseconds for the label, so 125.4 s becomes 125400 ms. A
        // failed read shows 0.
        durationText.setText((VideoGalleryActivity.formatDuration((long) (durationSeconds * 1000)) + ""));

        videoSeekBar.setOnSeekBarChangeListener(this);

        // Uses the same counter and branches as the play button listener below. A touch and a
        // click therefore alternate play and pause together, and either one can trigger the
        // deferred URI load.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                playToggleCount++;
                if (pendingVideoLoad) {
                    thumbnailImage.setVisibility(View.INVISIBLE);
                    videoView.setVideoURI(videoUri);
                    pendingVideoLoad = false;
                }
                // With the counter at 1 after the first toggle, the video starts; at 2 it pauses
                // and the play icon shows again.
                if (playToggleCount % 2 == 0) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackgroundResource(R.drawable.d_playwhite);
                } else {
                    videoView.start();
                    // Restarts the progress ticks each time playback resumes.
                    startProgressUpdates();
                    playButton.setVisibility(View.GONE);
                }
                // Returning false leaves the event to the view's own touch handling.
                return false;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playToggleCount++;
                if (pendingVideoLoad) {
                    thumbnailImage.setVisibility(View.INVISIBLE);
                    videoView.setVideoURI(videoUri);
                    pendingVideoLoad = false;
                }
                if (playToggleCount % 2 == 0) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackgroundResource(R.drawable.d_playwhite);
                } else {
                    videoView.start();
                    startProgressUpdates();
                    playButton.setVisibility(View.GONE);

                }
            }
        });

        utils = new AppConfig();
        // Resets the shared offsets and scale factor to 0 so values from an earlier edit are not
        // reused.
        AppConfig.startOffset = AppConfig.endOffset = AppConfig.scaleFactor = 0.0f;
        // execute() uses AsyncTask's default serial executor. A split or convert task started
        // later therefore waits until this copy-and-chmod task has finished.
        new ChmodFfmpegTask().execute();
        // Glide draws a preview of the video into the overlay image, which stays visible until the
        // first play hides it.
        Glide.with(getApplicationContext()).load(videoPath).placeholder(R.drawable.ic_transparent).centerCrop().into(thumbnailImage);
        pendingVideoLoad = true;
        AppConfig.lastMessage = "";

    }

    @Override
    public void onBackPressed() {
        // The toolbar's home button also ends up here, through onOptionsItemSelected.
        super.onBackPressed();
    }


    /**
     * Sets up the layout, toolbar and ad. Editor setup happens only once permissions are held, so
     * until initializeEditor runs, the views and videoPath fields are still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editormenu);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Edit Video Tools");
        editorActivityView = findViewById(R.id.editor_activity);
        // The ad unit id is read from a string resource.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interestial_id2));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After the user closes an ad, another is requested so a later odd-numbered grid
                // click can find one loaded.
                interstitialAd.destroy();
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
        // Before API 23, storage permissions are granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initializeEditor();
        } else {

            // If either permission is missing, both are requested together, which matches the two
            // results that onRequestPermissionsResult expects.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                initializeEditor();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away, so a task still running
        // does not leave it attached to a finished activity. The progress ticks stop and the
        // retriever is released with the screen.
        dismissProgressDialog();
        // Removing the pending tick stops progressUpdater from touching the views of a destroyed
        // activity.
        handler.removeCallbacks(progressUpdater);
        if (metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Maps a grid position to a tool in one of three ways. It either sets intent for the shared
     * launch block at the end, opens a dialog (5 and 8), or captures a snapshot on the spot (6).
     * Every click, whichever branch it takes, then counts toward the interstitial ad.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // stays null for items that show a dialog or start their own activity
        Intent intent = null;
        if (position == 0) {
            intent = new Intent(VideoEditorActivity.this, ExtractMusicActivity.class);
        } else if (position == 1) {
            intent = new Intent(VideoEditorActivity.this, ExtractMusicActivity.class);
        } else if (position == 2) {
            intent = new Intent(VideoEditorActivity.this, VideoMotionActivity.class);
        } else if (position == 3) {
            intent = new Intent(VideoEditorActivity.this, VideoMotionActivity.class);
        } else if (position == 4) {
            intent = new Intent(VideoEditorActivity.this, ExtractMusicActivity.class);
        } else if (position == 5) {                                 //CONVERT VIDEO FORMAT
            final Dialog dialog = new FullScreenDialog(VideoEditorActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(VideoEditorActivity.this, R.anim.anim_slide_up));
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_convertformate, null);
            final TextView formatValueView = (TextView) dialogView.findViewById(R.id.tv_formatevalue);
            final String formats[] = {"avi", "mp4", "mkv", "vob"};
            HorizontalListView convertFormatListView = (HorizontalListView) dialogView.findViewById(R.id.hlist_convert);
            OptionAdapter convertAdapter = new OptionAdapter(VideoEditorActivity.this, formats);
            convertFormatListView.setAdapter(convertAdapter);
            // Reset on each opening to ".avi", the first entry of formats, so Done without a
            // choice converts to AVI.
            outputExtension = ".avi";
            convertFormatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The extension is built from the tapped entry, so position 2 gives ".mkv";
                    // the label shows the same text.
                    outputExtension = "." + formats[position];
                    formatValueView.setText(outputExtension);
                }
            });
            (dialogView.findViewById(R.id.btnDone)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (outputExtension == null) {
                        outputExtension = ".avi";
                    }
                    System.out.println(outputExtension);
                    // This is a substring test on the whole path. With ".mp4" chosen, "clip.mp4"
                    // shows the format error instead of converting. The dialog closes in both
                    // cases.
                    if (videoPath.contains(outputExtension))
                        Toast.makeText(getApplicationContext(), R.string.error_dia_format, Toast.LENGTH_SHORT).show();
                    else
                        new ConvertVideoTask().execute();
                    dialog.dismiss();
                }
            });
            dialog.setContentView(dialogView);
            dialog.show();
        } else if (position == 6) { // CAPTURE SNAPPY

            // VideoView reports milliseconds, while getFrameAtTime takes microseconds.
            currentPosition = videoView.getCurrentPosition();
            Log.e("currentPosition", currentPosition + "");
            // Multiplying by 1000L does the sum in long, so 2500 ms becomes 2,500,000 µs. An int
            // product would overflow beyond 2,147,483 ms, about 35.8 minutes.
            Bitmap bitmap = metadataRetriever.getFrameAtTime(currentPosition * 1000L);
            // When no frame can be read, only the error toast appears, with no sound, dialog or
            // save.
            if (bitmap == null) {
                Toast.makeText(this, R.string.error_something_goes_wrong, Toast.LENGTH_LONG).show();
            } else {
                final MediaPlayer cameraSound = MediaPlayer.create(this, R.raw.screen);
                // The sound player frees itself once the clip has played through.
                cameraSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                cameraSound.start();
                final Dialog snapshotDialog = new Dialog(this);
                snapshotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                snapshotDialog.setContentView(R.layout.dialog_capturesnap);
                snapshotDialog.setCancelable(true);
                ((ImageView) snapshotDialog.findViewById(R.id.imgSnapshot)).setImageBitmap(bitmap);
                snapshotDialog.show();
                // The frame is handed to AppConfig.saveBitmap after the preview dialog is shown.
                AppConfig.saveBitmap(bitmap);

                Toast.makeText(this, R.string.toast_capture_snapshot, Toast.LENGTH_SHORT).show();
                Handler handle = new Handler();
                // The preview closes on its own after 2000 ms, and it is cancelable, so the user
                // can close it sooner.
                handle.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        snapshotDialog.dismiss();

                    }
                }, 2000);
            }
        } else if (position == 7) {
            intent = new Intent(VideoEditorActivity.this, ExtractMusicActivity.class);
        } else if (position == 8) { //SPLIT VEDIO PARTS
            final Dialog splitDialog = new FullScreenDialog(VideoEditorActivity.this);
            splitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            splitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((ViewGroup) splitDialog.getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(VideoEditorActivity.this, R.anim.anim_slide_up));
            final View dialogSplitView = getLayoutInflater().inflate(R.layout.dialog_split, null);
            // The labels match splitCount, which is the position plus 2.
            final String splitNames[] = {"2", "3", "4", "5", "6", "7", "8", "9", "10"};
            Button partDoneButton = (Button) dialogSplitView.findViewById(R.id.btnokk2);
            TextView timetotal = (TextView) dialogSplitView.findViewById(R.id.txtTimetotal);
            // The duration is cut to whole seconds, so 125.4 s is shown as 125.
            timetotal.setText("Total Time in(dVideoCurrentTime) : " + (int) durationSeconds);
            final TextView formatSplitView = (TextView) dialogSplitView.findViewById(R.id.tv_value);
            HorizontalListView splitListView = (HorizontalListView) dialogSplitView.findViewById(R.id.hlist_split);
            OptionAdapter splitAdapter = new OptionAdapter(VideoEditorActivity.this, splitNames);
            splitListView.setAdapter(splitAdapter);
            // Reset to 2 on each opening, matching the first label, so Done without a choice
            // splits into two parts.
            splitCount = 2;
            splitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Every branch sets splitCount to position + 2, so position 3 gives 5 parts.
                    if (position == 0) {
                        splitCount = 2;
                    } else if (position == 1) {
                        splitCount = 3;
                    } else if (position == 2) {
                        splitCount = 4;
                    } else if (position == 3) {
                        splitCount = 5;
                    } else if (position == 4) {
                        splitCount = 6;
                    } else if (position == 5) {
                        splitCount = 7;
                    } else if (position == 6) {
                        splitCount = 8;
                    } else if (position == 7) {
                        splitCount = 9;
                    } else if (position == 8) {
                        splitCount = 10;
                    }
                    formatSplitView.setText(splitNames[position]);
                }
            });
            partDoneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Integer truncation sets the part length. For example, 125.4 s in 3 parts
                    // gives 41 s segments, and ffmpeg cuts every 41 s. That yields three parts of
                    // about 41 s plus a remainder of about 2.4 s, not three equal thirds.
                    segmentSeconds = (int) (durationSeconds / splitCount);
                    // This branch runs when a part would be under one second: a duration under one
                    // second, 0 when the duration could not be read, or fewer seconds than parts
                    // (3 s into 10). In that case the split task is not started and the dialog
                    // stays open.
                    if (segmentSeconds == 0) {
                        AppConfig.splitPartCount = (int) (durationSeconds / segmentSeconds);
                    } else {
                        new SplitVideoTask().execute();
                        splitDialog.dismiss();
                    }
                }
            });
            splitDialog.setContentView(dialogSplitView);
            splitDialog.show();
        } else if (position == 9) {
            intent = new Intent(VideoEditorActivity.this, WaterMarkVideoActivity.class);
            // The launch block below puts the same two extras again, with the same values.
            intent.putExtra("position", position);
            intent.putExtra("videofilename", videoPath);
        } else if (position == 10) { // STICKER
            intent = new Intent(VideoEditorActivity.this, AddStickerActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("videofilename", videoPath);
        } else if (position == 11) { //Merge Videos
            // This activity and the one at 14 are started here directly, and intent stays null,
            // so the launch block below does not start them a second time.
            final Intent intents = new Intent(VideoEditorActivity.this, MergeVideoActivity.class);
            intents.putExtra("videofilename", videoPath);
            startActivity(intents);
        } else if (position == 12) {
            intent = new Intent(VideoEditorActivity.this, VideoMotionActivity.class);
        } else if (position == 13) {
            intent = new Intent(VideoEditorActivity.this, VideoMotionActivity.class);
        } else if (position == 14) { // ADD MUSIC
            Intent intentmusic = new Intent(VideoEditorActivity.this, AddMusicActivity.class);
            intentmusic.putExtra("videofilename", videoPath);
            startActivity(intentmusic);
        } else if (position == 15) {
            intent = new Intent(VideoEditorActivity.this, ExtractMusicActivity.class);
        }
        // The launch block adds the path and position for every tool that set intent. The position
        // extra is all that tells apart items opening the same activity: 0, 1, 4, 7 and 15 all
        // open ExtractMusicActivity.
        if (intent != null) {
            intent.putExtra("videofilename", videoPath);

            intent.putExtra("position", position);
            startActivity(intent);
        }


        // Dialog and snapshot clicks count as well. If no ad is loaded on an odd click, nothing is
        // shown and the next chance is two clicks later.
        adClickCount++;
        if (adClickCount % 2 != 0) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so each menu selection counts as handled and only home does
        // anything.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests with other codes are passed to the superclass unchanged.
        if (requestCode != permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Needs both results, with the first (write) granted. Otherwise a Snackbar explains the
        // need and initializeEditor does not run, so no video is loaded.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeEditor();
        } else {
            Snackbar.make(editorActivityView, R.string.permission_storage, Snackbar.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops the ticks during a drag so progressUpdater does not pull the thumb away from the
     * finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        // The progress is in milliseconds because progressUpdater sets the max to the duration in
        // milliseconds, so it can go straight to seekTo. Ticks restart afterward.
        videoView.seekTo(videoSeekBar.getProgress());
        startProgressUpdates();
    }

    /**
     * Copies the ffmpeg asset into the app's private data directory and marks it executable, which
     * both ffmpeg tasks need before they can start the binary. Errors are only printed and the
     * result is always null.
     */
    final class ChmodFfmpegTask extends AsyncTask {

        private String makeFfmpegExecutable() {
            String path = "/data/data/com.obdevel.videoeditor/ffmpeg";
            File processFile = new File(path);
            // A file that already exists is kept, so the asset is copied only when the binary is
            // absent.
            if (!processFile.exists()) {
                try {
                    InputStream stream = getAssets().open(ffmpegAssetNames[0]);
                    AssetCopier assetCopier = new AssetCopier(stream, "/data/data/com.obdevel.videoeditor/" + ffmpegAssetNames[0]);
                    assetCopier.copy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Mode 755 gives the owner read, write and execute, and gives everyone else read
                // and execute. It is applied on every run, even if the file was already there.
                String[] cmd = {"/system/bin/chmod", "755", "/data/data/com.obdevel.videoeditor/ffmpeg"};
                ProcessBuilder builder = new ProcessBuilder(cmd);
                Process ffmpegProcess = builder.start();

                try {
                    // Blocks this background thread until chmod exits, so the permission change is
                    // done when the task completes.
                    ffmpegProcess.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ffmpegProcess.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return makeFfmpegExecutable();
        }
    }

    /**
     * Cuts the video into fixed-length parts with ffmpeg's segment muxer, copying streams without
     * re-encoding, while a non-cancelable spinner is shown.
     */
    final class SplitVideoTask extends AsyncTask {


        private String splitVideo() {
            String inputPath = videoPath;
            // The field is read once when the background work starts; this local copy shadows it.
            int segmentSeconds = VideoEditorActivity.this.segmentSeconds;
            // AppConfig.outputPath is written by onPreExecute, which always runs before
            // doInBackground. The path read here is therefore the one built for this run.
            String outputPath = AppConfig.outputPath;
            // "-c copy" keeps the encoded streams as they are and "-map 0" takes every stream of
            // the input. The "%d" in outputPath is filled in by the segment muxer with each part's
            // number.
            String[] commands = {"/data/data/com.obdevel.videoeditor/ffmpeg",
                    "-i", inputPath,
                    "-f", "segment",
                    "-segment_time", String.valueOf(segmentSeconds),
                    "-c", "copy",
                    "-map", "0",
                    outputPath};
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(commands);
                // Merges stderr into stdout so this one reader drains all of ffmpeg's output.
                // Because readLine returns null only when the stream closes, the loop ends once
                // ffmpeg has exited.
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                String currentLine = null;
                while ((currentLine = bufferedReader.readLine()) != null) {
                    Log.d("", "***" + currentLine + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();
            } catch (IOException ex) {
                Log.v("", "Catch memory");
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return splitVideo();
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            dismissProgressDialog();
            Toast.makeText(getApplicationContext(), R.string.toast_done, Toast.LENGTH_SHORT).show();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoEditorActivity.this);
            progressDialog.setMessage("Creating Videos...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            String timeStamp = new SimpleDateFormat ("HH-mm_dd-MMM").format(new Date());
            String videoFileName="Vid";
            try {
                File videoFile = new File(videoPath);
                // The known extensions are removed wherever they appear, so "holiday.mp4" gives
                // "holiday". A null videoPath makes the File constructor throw
                // NullPointerException, which is caught, and the name stays "Vid".
                videoFileName = videoFile.getName()
                        .replace(".mp4", "")
                        .replace(".mkv", "")
                        .replace(".3gp", "")
                        .replace(".avi", "")
                        .replace(".vob", "");
            }catch (Exception e){}
            // For "holiday.mp4" this gives "Series_%d_holiday_<timestamp>.mp4" in the output
            // folder. Parts are always written as .mp4, whatever the input format.
            AppConfig.outputName = "Series_%d_"+ videoFileName+"_"+timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName +".mp4";
        }
    }

    /**
     * Re-encodes the video track with libx264 using the fastest preset into the container named by
     * outputExtension, then opens the share screen. Like the split task, it takes its output path
     * from AppConfig as set in its own onPreExecute.
     */
    final class ConvertVideoTask extends AsyncTask {


        private String convertVideo() {
            String inputPath =videoPath;
            String outputPath = AppConfig.outputPath ;
            // "-y" overwrites an existing file without asking, and ffmpeg picks the container from
            // the output file's extension.
            String[] commands={"/data/data/com.obdevel.videoeditor/ffmpeg",
                    "-y", "-i", inputPath,"-c:v", "libx264",
                    "-preset", "ultrafast",outputPath};
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(commands);
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                Log.v("", "***Starting FFMPEG***");
                String currentLine = null;
                while ((currentLine = bufferedReader.readLine()) != null) {
                    Log.d("", "***" + currentLine + "***");
                }
                Log.d("Stop", "After While");
                process.destroy();
            } catch (IOException ex) {
                Log.v("", "Catch memory");
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return convertVideo();
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            dismissProgressDialog();
            startActivity(new Intent(getApplicationContext(), ShareVideoActvity.class));
            Toast.makeText(getApplicationContext(), R.string.toast_done, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoEditorActivity.this);
            progressDialog.setMessage("Converting...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            String timeStamp = new SimpleDateFormat ("HH-mm_dd-MMM").format(new Date());
            String videoFileName="Vid";
            try {
                File videoFile = new File(videoPath);
                videoFileName = videoFile.getName()
                        .replace(".mp4", "")
                        .replace(".mkv", "")
                        .replace(".3gp", "")
                        .replace(".avi", "")
                        .replace(".vob", "");
            }catch (Exception e){}
            // The "Format_" prefix and the chosen extension, both set in the convert dialog before
            // execute, give for example "Format_holiday_<timestamp>.mkv".
            AppConfig.outputName = "Format_"+ videoFileName+"_"+timeStamp;
            AppConfig.outputPath = AppConfig.outputDirectory + AppConfig.outputName +outputExtension;

        }

    }

}
