/*
 * Checks the screen that shows and sends a finished result. The first test makes a result with the
 * tool at menu position 7, opens the share screen with the intent done returned, and checks title,
 * duration, size text and the media-scanner record. It then checks the view, chooser and targeted
 * send intents, which must all carry the same provider content URI with read permission, and the
 * home menu item. The second test writes sized audio files into the audio folder and checks the
 * size text switching from KB to MB and the audio view intent.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.AppConfig;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActvityTest extends AppHarness {

    private static String text(ShareVideoActvity share, int id) {
        // Reads a TextView's text by id; the cast fails if the id belongs to another view type.
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    @Test
    public void shareScreenShowsAndSendsTheResult() throws Exception {
        Intent opened = done(openTool(openEditor(video), 7, ExtractMusicActivity.class));
        DeviceMedia.describe(AppConfig.outputPath);
        ShareVideoActvity share = open(ShareVideoActvity.class, opened);

        assertEquals(AppConfig.outputName, text(share, R.id.dVideoTitle));
        assertTrue(text(share, R.id.dVideoTitle).startsWith("Mute_clip_"));
        assertEquals("00:04", text(share, R.id.dVideoDuration));
        // Below the MB switch, the size text is the length divided by 1024 with integer division,
        // then " KB".
        assertEquals(new File(AppConfig.outputPath).length() / 1024 + " KB", text(share, R.id.txtsize));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(AppConfig.outputPath));

        share.findViewById(R.id.dCardView).performClick();
        Intent view = shadowOf(share).getNextStartedActivity();
        // The URI is the app's provider authority, an external root, then the path under the app
        // folder, here /Videos/ and the file name.
        assertEquals("content://com.obdevel.videoeditor.provider/external/" + AppConfig.appFolder + "/Videos/"
                + new File(AppConfig.outputPath).getName(), view.getData().toString());
        assertEquals("video/*", view.getType());

        // sent as the video it is, through the provider, as the viewer gets it
        share.findViewById(R.id.ll_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", target.getType());
        assertEquals(view.getData(), target.getParcelableExtra(Intent.EXTRA_STREAM));
        // Masks the flags so only the read-grant bit is compared.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share.findViewById(R.id.ll_whatsapp).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(view.getData(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The other button's package is not registered, so a toast is expected in place of a
        // start.
        share.findViewById(R.id.ll_facebook).performClick();
        assertEquals("Facebook doesn'dSavedPath installed", ShadowToast.getTextOfLatestToast());

        // The home item must open the saved-items screen and finish the share screen.
        shadowOf(share).clickMenuItem(R.id.d_home);
        Intent album = shadowOf(share).getNextStartedActivity();
        assertEquals(SavedItemActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void audioResultOpensInAViewerAndSizeTextSwitchesAbove1024Kb() throws Exception {
        openEditor(video);
        // A player accepting content audio is registered so the .mp3 view intent resolves while
        // checkActivities is on.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.PlayActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("audio/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // 1024*1024 bytes is exactly 1024 KB and stays in KB; 3*1024*1024+5000 bytes is shown as a
        // whole 3 MB.
        long[] lengths = {1024 * 1024, 3 * 1024 * 1024 + 5000};
        String[] texts = {"1024 KB", "3 MB"};
        for (int i = 0; i < lengths.length; i++) {
            AppConfig.outputPath = AppConfig.audioFolder + "song" + i + ".mp3";
            // setLength gives the file the wanted size without writing its bytes.
            RandomAccessFile file = new RandomAccessFile(AppConfig.outputPath, "rw");
            file.setLength(lengths[i]);
            file.close();
            // Opened with an empty intent, so the path set in AppConfig.outputPath just above is
            // the only source for what is shown.
            ShareVideoActvity share = open(ShareVideoActvity.class, new Intent());
            assertEquals(texts[i], text(share, R.id.txtsize));
            // Audio results hide the duration view.
            assertEquals(View.GONE, share.findViewById(R.id.dVideoDuration).getVisibility());

            share.findViewById(R.id.dCardView).performClick();
            Intent view = shadowOf(share).getNextStartedActivity();
            assertEquals("content://com.obdevel.videoeditor.provider/external/" + AppConfig.appFolder + "/Audio/song" + i + ".mp3",
                    view.getData().toString());
            assertEquals("audio/*", view.getType());
        }
    }
}
