/*
 * Drives the merge screen from the editor's menu under Robolectric. openMerge clicks menu item 11
 * and opens whatever activity the editor recorded as started. addClip walks the add button, the
 * gallery picker and back, passing the gallery's result code and intent to the merge screen by
 * hand. The tests then check the joined output's length and frame size, the toasts for too few or
 * too many clips, and the target size chosen from the clip dimensions. Each check reads
 * AppConfig.outputPath after done, so the order open, add, done matters.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.AppConfig;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MergeVideoActivityTest extends AppHarness {

    private MergeVideoActivity openMerge() {
        VideoEditorActivity editor = openEditor(video);
        // Position 11 is the merge tool; the click only records the start, so the next started
        // intent is read and opened explicitly.
        editor.menuGrid.performItemClick(null, 11, 11);
        return open(MergeVideoActivity.class, shadowOf(editor).getNextStartedActivity());
    }

    /** Adds the gallery's row as a clip, through the add button and the gallery picker. */
    private static void addClip(MergeVideoActivity merge, int row) {
        merge.findViewById(R.id.btnaddvideo).performClick();
        // The picker is started for a result, and this same intent is handed back to receiveResult
        // so the merge screen gets the request code it asked with.
        Intent pick = shadowOf(merge).getNextStartedActivityForResult().intent;
        VideoGalleryActivity gallery = open(VideoGalleryActivity.class, pick);
        ((ListView) gallery.findViewById(R.id.dVideoListGallery)).performItemClick(null, row, row);
        // Runs 1.5 s of scheduled main-looper work so anything the gallery posted on its row click
        // has run before its result code and intent are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(merge).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    @Test
    public void mergeJoinsALandscapeAndAPortraitClipAtEvenSides() {
        // A 4 s 352x288 clip and a 3 s 360x640 clip, so the merged result should last about 7 s.
        Start.makeVideo(videos, "clip.mp4", 4, "352x288");
        Start.makeVideo(videos, "tall.mp4", 3, "360x640");
        DeviceMedia.install(videos);
        MergeVideoActivity merge = openMerge();
        // Adds gallery row 1 as the second clip; the editor's own video is already the first, as
        // the cancel test shows with a list of size 1.
        addClip(merge, 1);
        assertEquals(View.VISIBLE, merge.findViewById(R.id.mvideopath2).getVisibility());
        Intent share = done(merge);

        assertEquals(ShareVideoActvity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(AppConfig.outputPath).getName().startsWith("VidMerge_"));
        assertEquals(7.0, duration(AppConfig.outputPath), 0.2);
        // The expected output is 352 wide and 624 high, both even, a height matching neither the
        // 288 of one clip nor the 640 of the other.
        assertEquals("352\n624", probe(AppConfig.outputPath, "stream=width,height"));

        // Done again, back from the share screen: the same two clips, once each
        done(merge);
        assertEquals(7.0, duration(AppConfig.outputPath), 0.2);
    }

    @Test
    public void cancelledPickAddsNothingAndOneClipOrASixthShowsToast() {
        MergeVideoActivity merge = openMerge();
        merge.findViewById(R.id.btnaddvideo).performClick();
        // A cancelled result with no data must leave only the editor's clip in clipPaths.
        shadowOf(merge).receiveResult(shadowOf(merge).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, merge.mergeState.clipPaths.size());
        // With a single clip, done yields null and the minimum-count toast is shown instead.
        assertNull(done(merge));
        assertEquals("At leaset two video selected..", ShadowToast.getTextOfLatestToast());

        // Four more paths bring the list to five, the maximum, so a further add is refused with a
        // toast and no picker is started.
        merge.mergeState.clipPaths.addAll(Arrays.asList(video, video, video, video));
        merge.findViewById(R.id.btnaddvideo).performClick();
        assertEquals("Maximum 5 video Merge..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(merge).getNextStartedActivity());
    }

    @Test
    public void targetSizeKeepsTheClipsOrientation() {
        MergeVideoActivity merge = openMerge();
        // Each case is {widths, heights} for two clips: widths 1920,1280 and heights 1080,720 mean
        // clips of 1920x1080 and 1280x720, giving 1280x720; the swapped case gives 720x1280; clips
        // of 480x480 and 320x320 give 320x320.
        int[][][] cases = {{{1920, 1280}, {1080, 720}}, {{1080, 720}, {1920, 1280}}, {{480, 320}, {480, 320}}};
        String[] sizes = {"1280x720", "720x1280", "320x320"};
        for (int i = 0; i < cases.length; i++) {
            merge.mergeState.widths.clear();
            merge.mergeState.heights.clear();
            merge.mergeState.widths.addAll(Arrays.asList(cases[i][0][0], cases[i][0][1]));
            merge.mergeState.heights.addAll(Arrays.asList(cases[i][1][0], cases[i][1][1]));
            // The done item is clicked directly after the lists are replaced, so targetSize comes
            // from the planted sizes rather than from the real clips.
            shadowOf(merge).clickMenuItem(R.id.done);
            assertEquals(sizes[i], merge.targetSize);
        }
    }
}
