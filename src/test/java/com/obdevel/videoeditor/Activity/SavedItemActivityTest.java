/*
 * Checks the saved-results screen. One file is created in each of the video, audio and snapshot
 * folders, the screen is opened on a chosen tab, and each tab's list must show exactly that file.
 * Tapping the video row opens the share screen with AppConfig.outputPath set to the file. A second
 * test denies storage permission and feeds a refusal to check the toast.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.AppConfig;
import com.obdevel.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavedItemActivityTest extends AppHarness {

    @Test
    public void tabsListTheResultFoldersAndOpenTheShareScreen() throws Exception {
        openEditor(video);
        String[] folders = {AppConfig.outputDirectory, AppConfig.audioFolder, AppConfig.snapshotFolderPath};
        for (String folder : folders) {
            new File(folder, "result_of_" + new File(folder).getName()).createNewFile();
        }
        // The "Value" extra of 2 selects the third tab, which lists the snapshot folder.
        SavedItemActivity album = open(SavedItemActivity.class, new Intent().putExtra("Value", 2));
        assertEquals(2, ((ViewPager) album.findViewById(R.id.viewPager)).getCurrentItem());

        // Tabs are visited from 2 down to 0, and tab i must list only the file made in folders[i].
        for (int i = 2; i >= 0; i--) {
            ListView list = tab(album, i);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("result_of_" + new File(folders[i]).getName(), list.getAdapter().getItem(0));
        }
        tab(album, 0).performItemClick(null, 0, 0);
        assertEquals(ShareVideoActvity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        // outputDirectory is joined to the name without a separator, so it is expected to end with
        // one.
        assertEquals(AppConfig.outputDirectory + "result_of_Videos", AppConfig.outputPath);
    }

    @Test
    public void deniedPermissionShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SavedItemActivity album = open(SavedItemActivity.class, new Intent());
        // Request code 4 with results {-1, 0}: -1 is PERMISSION_DENIED for the first permission, 0
        // is PERMISSION_GRANTED for the second.
        album.onRequestPermissionsResult(4, shadowOf(album).getLastRequestedPermission().requestedPermissions, new int[]{-1, 0});

        assertEquals("Permission Not Granted", ShadowToast.getTextOfLatestToast());
    }
}
