// The app's start (stubs/): runs the app in its host, Robolectric, as a user starts it. The
// launcher activity of the manifest opens over the stand-in media store (DeviceMedia) of a folder
// of videos, given as -Dvideos=DIR, else two samples made with ffmpeg; storage permission is
// granted as a user grants it, and the gallery's rows are printed. Run: see README.md.
package com.obdevel.videoeditor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevel.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Makes a video of testsrc pictures and a tone, of the given length (s) and size (WxH). */
    public static File makeVideo(File folder, String name, double seconds, String size) {
        File video = new File(folder, name);
        DeviceMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-g", "5", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", video.getPath());
        return video;
    }

    /** Opens the launcher activity as a user does, granting the storage permission it asks for. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return activity;
    }

    @Test
    public void start() throws Exception {
        File videos;
        if (System.getProperty("videos") != null) {
            videos = new File(System.getProperty("videos"));
        } else {
            videos = Files.createTempDirectory("videos").toFile();
            makeVideo(videos, "sample1.mp4", 4, "320x240");
            makeVideo(videos, "sample2.mp4", 6, "640x360");
        }
        DeviceMedia.install(videos);
        ListView list = launch().findViewById(R.id.dVideoListGallery);
        System.out.println("Gallery of " + videos + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.txtTitle) + " | " + text(row, R.id.dVideoSize) + " | "
                    + text(row, R.id.txtDuration) + " | " + text(row, R.id.txtdate));
        }
    }

    /** The text of the row's TextView of that id. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
