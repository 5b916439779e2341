/*
 * Checks the gallery that lists installed videos. launchAsked denies both storage permissions
 * before Start.launch, and the tests check each row's title, size, duration and date, the
 * permission outcomes, a tap into the editor, a tap on a row whose file is gone, and the duration
 * formatter. Files are placed in videos and registered with DeviceMedia.install before the screen
 * opens, so the list shows what was installed.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static com.obdevel.videoeditor.host.Start.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest extends AppHarness {

    private Activity launchAsked() throws Exception {
        // Both permissions start denied so the launch goes through the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Start.launch();
    }

    @Test
    public void listsEachVideoWithItsOwnValues() throws Exception {
        // a video padded past 2 GB, with no disk blocks for the padding
        File big = new File(videos, "padded.mp4");
        // A copy of the clip is stretched by setLength to 2200 MB; the row must still show the
        // copy's 4 s duration.
        Files.copy(new File(video).toPath(), big.toPath());
        RandomAccessFile padded = new RandomAccessFile(big, "rw");
        padded.setLength(2200L * 1024 * 1024);
        padded.close();
        DeviceMedia.install(videos);
        ListView list = launchAsked().findViewById(R.id.dVideoListGallery);

        // Two rows: clip.mp4 at index 0 and padded.mp4 at index 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("clip.mp4", text(row, R.id.txtTitle));
        // Below the MB switch the size is whole KB with no space before the unit; 2200*1024*1024
        // bytes shows as 2200MB.
        assertEquals("Size : " + new File(video).length() / 1024 + "KB", text(row, R.id.dVideoSize));
        assertEquals("00:04", text(row, R.id.txtDuration));
        // The date is the file's last-modified time as dd-MMM-yyyy HH:mm:ss with English month
        // names.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(new File(video).lastModified())),
                text(row, R.id.txtdate));
        View bigRow = list.getAdapter().getView(1, null, list);
        assertEquals("Size : 2200MB", text(bigRow, R.id.dVideoSize));
        assertEquals("00:04", text(bigRow, R.id.txtDuration));
    }

    @Test
    public void deniedReadShowsSnackbarAndGrantedReadLists() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity gallery = open(VideoGalleryActivity.class, new Intent());
        String[] asked = shadowOf(gallery).getLastRequestedPermission().requestedPermissions;
        // Both refused (-1 each): a snackbar explains and no adapter is set.
        gallery.onRequestPermissionsResult(4, asked, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar's text view comes from the support design library's own id.
        TextView snackbar = gallery.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(gallery.getString(R.string.permission_storage), snackbar.getText().toString());
        assertEquals(null, ((ListView) gallery.findViewById(R.id.dVideoListGallery)).getAdapter());

        // read granted, write denied (as on platforms that no longer grant write): the list loads
        gallery.onRequestPermissionsResult(4, asked, new int[]{-1, 0});
        assertEquals(1, ((ListView) gallery.findViewById(R.id.dVideoListGallery)).getAdapter().getCount());
    }

    @Test
    public void tapOpensEditorOnThatVideo() throws Exception {
        ListView list = launchAsked().findViewById(R.id.dVideoListGallery);
        list.performItemClick(null, 0, 0);

        // The started intent is taken from the application's shadow and must carry the video path
        // under "videofilename".
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(video, intent.getStringExtra("videofilename"));
        VideoEditorActivity editor = open(VideoEditorActivity.class, intent);
        assertEquals("00:04", ((TextView) editor.findViewById(R.id.txtDuration)).getText().toString());
    }

    @Test
    public void tapOnGoneFileDeletesItsRow() throws Exception {
        ListView list = launchAsked().findViewById(R.id.dVideoListGallery);
        // The file is removed after the list is built, so the tap finds it missing, shows a toast
        // and deletes its media-store row, leaving the query empty.
        new File(video).delete();
        list.performItemClick(null, 0, 0);

        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void formatDurationPadsOnlyZeroMinutesAndSeconds() {
        // 3725000 ms is 1 h 2 min 5 s, shown as 1:2:05; without hours both parts have two digits,
        // 45000 ms as 00:45 and 720000 ms as 12:00; 3600000 ms is 1:00:00.
        assertEquals("1:2:05", VideoGalleryActivity.formatDuration(3725000));
        assertEquals("00:45", VideoGalleryActivity.formatDuration(45000));
        assertEquals("12:00", VideoGalleryActivity.formatDuration(720000));
        assertEquals("1:00:00", VideoGalleryActivity.formatDuration(3600000));
    }
}
