/*
 * Exercises the editor screen itself: opening from a shared media-store or provider URI, the
 * preview's play, seek and pause, the main looper after the screen is destroyed, and the menu
 * actions convert (5), snapshot (6) and split (8). A click on menu position 1 checks the static ad
 * counter and that ExtractMusicActivity still starts. Dialog actions are finished by idling the
 * main looper before asserting, and results are checked on disk in AppConfig's folders.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AppConfig;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivityTest extends AppHarness {

    /** Opens the editor's menu dialog (convert 5, split 8) and picks an option of its list. */
    private static Dialog pick(VideoEditorActivity editor, int position, int list, int option) {
        editor.menuGrid.performItemClick(null, position, position);
        // The latest dialog shown is taken to be the one this menu click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.AdapterView<?>) dialog.findViewById(list)).performItemClick(null, option, option);
        return dialog;
    }

    @Test
    public void sharedVideoOpensThroughTheMediaStore() {
        // Media-store row 1 is expected to resolve to the installed clip's file path.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"));
        VideoEditorActivity editor = open(VideoEditorActivity.class, share);

        assertEquals(video, editor.videoPath);
        assertEquals("00:04", ((TextView) editor.findViewById(R.id.txtDuration)).getText().toString());

        // a provider with no DATA column, such as the app's own FileProvider: the raw path stands in
        Uri provided = Uri.parse("content://com.obdevel.videoeditor.provider/external/clip.mp4");
        share.putExtra(Intent.EXTRA_STREAM, provided);
        assertEquals(provided.getPath(), open(VideoEditorActivity.class, share).videoPath);
    }

    @Test
    public void previewPlaysPausesFollowsTheSeekBarAndStopsWithTheScreen() {
        ActivityController<VideoEditorActivity> controller = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class).putExtra("videofilename", video)).setup();
        VideoEditorActivity editor = controller.get();
        // Robolectric's VideoView plays no real media, so its duration is set from the file in ms,
        // which the seek bar takes as its maximum.
        shadowOf(editor.videoView).setDuration((int) (duration(video) * 1000));
        editor.playButton.performClick();
        assertTrue(editor.videoView.isPlaying());
        assertEquals(video, shadowOf(editor.videoView).getVideoURIString());
        assertEquals(View.GONE, editor.playButton.getVisibility());

        SeekBar seekBar = editor.findViewById(R.id.seekBarVideo);
        // Runs 100 ms of main-looper time so work scheduled by play has run before the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Start and stop tracking bracket the change as a drag would; 2000 of 4000 ms must read
        // 00:02.
        editor.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        editor.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4000, seekBar.getMax());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("00:02", ((TextView) editor.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("00:04", ((TextView) editor.findViewById(R.id.txtDuration)).getText().toString());

        // A touch down on the playing video pauses it and shows the play button again.
        editor.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(!editor.videoView.isPlaying());
        assertEquals(View.VISIBLE, editor.playButton.getVisibility());

        // closed: once what was due has run, nothing is left on the main thread
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Duration.ZERO from getNextScheduledTaskTime means no task is left queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void convertWritesThePickedContainer() {
        VideoEditorActivity editor = openEditor(video);
        // Option 2 of the format list is expected to be Matroska; btnDone starts the conversion
        // and idling lets it finish.
        pick(editor, 5, R.id.hlist_convert, 2).findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShareVideoActvity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppConfig.outputPath.endsWith(".mkv") && new File(AppConfig.outputPath).getName().startsWith("Format_clip_"));
        assertEquals("matroska,webm", probe(AppConfig.outputPath, "format=format_name"));
    }

    @Test
    public void convertToTheVideosOwnExtensionRunsNothing() {
        VideoEditorActivity editor = openEditor(video);
        // Option 1 is expected to match the clip's own extension, so a toast is shown, nothing
        // starts and no file is written.
        pick(editor, 5, R.id.hlist_convert, 1).findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(editor.getString(R.string.error_dia_format), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(0, new File(AppConfig.outputDirectory).list().length);
    }

    @Test
    public void snapshotSavesTheFrameAtThePlayingPosition() {
        VideoEditorActivity editor = openEditor(video);
        // The snapshot is taken at the view's current position, 2000 ms here.
        editor.videoView.seekTo(2000);
        editor.menuGrid.performItemClick(null, 6, 6);

        File[] saved = new File(AppConfig.snapshotFolderPath).listFiles();
        assertEquals(1, saved.length);
        assertEquals("320\n240", probe(saved[0].getPath(), "stream=width,height"));
        // Both images are scaled to 8x6, so a small distance shows the saved image matches the
        // source at 2 s without needing equal bytes.
        byte[] frame = pixels(video, 2, "scale=8:6");
        byte[] image = pixels(saved[0].getPath(), 0, "scale=8:6");
        assertTrue(distance(frame, image) < 4);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imgSnapshot) instanceof ImageView);
        assertEquals(editor.getString(R.string.toast_capture_snapshot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snapshotPastTheEndShowsError() {
        VideoEditorActivity editor = openEditor(video);
        // 9000 ms is past the 4 s clip, so no frame exists: the error toast is expected and no
        // file is saved.
        editor.videoView.seekTo(9000);
        editor.menuGrid.performItemClick(null, 6, 6);

        assertEquals(editor.getString(R.string.error_something_goes_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(AppConfig.snapshotFolderPath).list().length);
    }

    @Test
    public void splitCutsThePickedNumberOfParts() {
        VideoEditorActivity editor = openEditor(video);
        // Option 0 of the split list yields two parts.
        pick(editor, 8, R.id.hlist_split, 0).findViewById(R.id.btnokk2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(editor.getString(R.string.toast_done), ShadowToast.getTextOfLatestToast());
        File[] parts = new File(AppConfig.outputDirectory).listFiles();
        // Sorting puts Series_0 before Series_1.
        java.util.Arrays.sort(parts);
        assertEquals(2, parts.length);
        assertTrue(parts[0].getName().startsWith("Series_0_clip_") && parts[1].getName().startsWith("Series_1_clip_"));
        // each part's video stream: the segment muxer keeps the source's timestamps
        double first = Double.parseDouble(probe(parts[0].getPath(), "stream=duration").split("\n")[0]);
        assertEquals(2.0, first, 0.1);
        assertEquals(4.0, first + Double.parseDouble(probe(parts[1].getPath(), "stream=duration").split("\n")[0]), 0.1);
    }

    @Test
    public void splitOfVideoUnderOneSecondKeepsDialogOpen() {
        // A 0.6 s clip is under one second, so split must leave the dialog open and write no
        // parts.
        String shortVideo = Start.makeVideo(videos, "short.mp4", 0.6, "320x240").getPath();
        DeviceMedia.describe(shortVideo);
        VideoEditorActivity editor = openEditor(shortVideo);
        Dialog dialog = pick(editor, 8, R.id.hlist_split, 0);
        dialog.findViewById(R.id.btnokk2).performClick();

        assertTrue(dialog.isShowing());
        assertEquals(0, new File(AppConfig.outputDirectory).list().length);
    }

    @Test
    public void oddMenuClickAsksForAnAdAndStillOpensTheTool() {
        VideoEditorActivity editor = openEditor(video);
        // The counter is static and outlives the editor, so it is reset before the click; position
        // 1 must raise it to 1.
        VideoEditorActivity.adClickCount = 0;
        editor.menuGrid.performItemClick(null, 1, 1);

        assertEquals(1, VideoEditorActivity.adClickCount);
        assertEquals(ExtractMusicActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
