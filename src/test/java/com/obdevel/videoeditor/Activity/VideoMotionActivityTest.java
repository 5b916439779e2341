/*
 * Runs the speed, resize and rotate tools, which all open as VideoMotionActivity. run opens the
 * tool at a menu position, picks a list option, optionally sets a start and end range, presses
 * done and returns AppConfig.outputPath. Each test then checks the result's name, duration, size
 * or streams.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.AppConfig;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoMotionActivityTest extends AppHarness {

    /**
     * Opens the editor's menu item, picks an option (and a range start, end, if given) and presses
     * Done; returns the result's path.
     */
    private String run(int position, int option, int... range) {
        VideoMotionActivity motion = openTool(openEditor(video), position, VideoMotionActivity.class);
        ((AdapterView<?>) motion.findViewById(R.id.hlist_motion)).performItemClick(null, option, option);
        // Only exactly two values set a range; with none the whole clip is used.
        if (range.length == 2) {
            range(motion, range[0], range[1]);
        }
        assertEquals(ShareVideoActvity.class.getName(), done(motion).getComponent().getClassName());
        return AppConfig.outputPath;
    }

    @Test
    public void fastMotionTwiceHalvesTheLength() {
        // Menu 2, option 1: double speed turns the 4 s clip into about 2 s with only a video
        // stream.
        String result = run(2, 1);
        assertTrue(new File(result).getName().startsWith("Fast_clip_"));
        assertEquals(2.0, duration(result), 0.25);
        assertEquals("video", probe(result, "stream=codec_type"));
    }

    @Test
    public void slowMotionHalfSpeedDoublesTheRangesLength() {
        // Menu 3, option 0 with range 1 to 3: the 2 s range at half speed lasts about 4 s.
        String result = run(3, 0, 1, 3);
        assertTrue(new File(result).getName().startsWith("Slow_clip_"));
        assertEquals(4.0, duration(result), 0.25);
        assertEquals("video", probe(result, "stream=codec_type"));
    }

    @Test
    public void resizeWritesThePickedSize() {
        String result = run(12, 1);
        assertTrue(new File(result).getName().matches("Resize_clip_\\d\\d-\\d\\d_\\d\\d-\\w+\\.mp4"));
        // Option 1 of the resize list is expected to give 480x320.
        assertEquals("480\n320", probe(result, "stream=width,height"));
    }

    @Test
    public void rotateNinetyOfTheWholeClipSwapsWidthAndHeight() {
        // A 4.52 s 320x240 clip; a 90-degree turn from menu 13, option 0 must give 240x320 and
        // keep the length.
        Start.makeVideo(videos, "clip.mp4", 4.52, "320x240");
        DeviceMedia.install(videos);
        String result = run(13, 0);
        assertTrue(new File(result).getName().startsWith("Rotate_clip_"));
        assertEquals("240\n320", probe(result, "stream=width,height"));
        assertEquals(4.5, duration(result), 0.1);
    }
}
