package com.obdevel.videoeditor.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A device for the tests: the stand-in media store over a folder holding one 4 s 320x240 video with
 * sound, storage permission granted, and AsyncTasks run where they are started.
 */
public abstract class AppHarness {
    protected File videos;
    protected String video;

    @Before
    public void setUpDevice() throws Exception {
        videos = Files.createTempDirectory("videos").toFile();
        video = Start.makeVideo(videos, "clip.mp4", 4, "320x240").getPath();
        DeviceMedia.install(videos);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MergeVideoActivity.launchingGallery = false;
        // FileProvider keeps the roots it read in a static cache; each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected VideoEditorActivity openEditor(String path) {
        return open(VideoEditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
                .putExtra("videofilename", path));
    }

    /** Taps the editor's menu item and opens the screen it starts. */
    protected static <T extends Activity> T openTool(VideoEditorActivity editor, int position, Class<T> type) {
        editor.menuGrid.performItemClick(null, position, position);
        return open(type, shadowOf(editor).getNextStartedActivity());
    }

    /** Presses Done, lets the tool's tasks finish, and returns the screen it starts next. */
    protected static Intent done(Activity tool) {
        shadowOf(tool).clickMenuItem(R.id.done);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tool).getNextStartedActivity();
    }

    /** Picks seconds start..end on the tool's timeline, as the user moves its two bars. */
    protected static void range(Activity tool, int start, int end) {
        ViewGroup timeLine = tool.findViewById(R.id.timeLine);
        ((SeekBar) timeLine.getChildAt(1)).setProgress(start);
        ((SeekBar) timeLine.getChildAt(2)).setProgress(end);
    }

    /** Shows the album's tab and returns the list of its folder. */
    protected static ListView tab(SavedItemActivity album, int index) {
        ((ViewPager) album.findViewById(R.id.viewPager)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("tab") == index) {
                return (ListView) fragment.getView();
            }
        }
        return null;
    }

    /** What ffprobe reads of a file: the given entries ("stream=codec_type"), one value a line. */
    protected static String probe(String path, String entries) {
        return DeviceMedia.run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", path).trim();
    }

    protected static double duration(String path) {
        return Double.parseDouble(probe(path, "format=duration"));
    }

    /** The frame at the given second, in RGB through an ffmpeg filter ("scale=8:6"), as raw pixels. */
    protected static byte[] pixels(String path, double second, String filter) {
        return DeviceMedia.run("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", path, "-frames:v", "1",
                "-vf", "format=rgb24," + filter, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The mean difference of two frames' pixel values. */
    protected static int distance(byte[] a, byte[] b) {
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return sum / a.length;
    }
}
