/*
 * Runs the watermark, sticker and add-music tools end to end. Each is opened from the editor at
 * its menu position, given input and finished with done, after which the file at
 * AppConfig.outputPath is checked by name prefix, duration, streams and pixel values. The failure
 * tests press done without text or without any audio file and expect a null from done, a toast
 * and, for the watermark, an empty output folder.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.EditText;

import com.AppConfig;
import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.host.DeviceMedia;
import com.obdevel.videoeditor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The watermark, sticker and add-music screens of the editor's menu (9, 10, 14). */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest extends AppHarness {

    @Test
    public void watermarkStampsTheTextAtThePickedCornerOfTheWholeClip() {
        // A 4.52 s 320x240 clip, so both 120x45 regions below lie inside the frame.
        Start.makeVideo(videos, "clip.mp4", 4.52, "320x240");
        DeviceMedia.install(videos);
        WaterMarkVideoActivity tool = openTool(openEditor(video), 9, WaterMarkVideoActivity.class);
        ((EditText) tool.findViewById(R.id.etWatermark)).setText("Holiday");
        ((AdapterView<?>) tool.findViewById(R.id.hlist_motion)).performItemClick(null, 3, 3);
        // Position 3 of the corner list is chosen; the pixel check below expects the bottom-right
        // corner.
        assertEquals(ShareVideoActvity.class.getName(), done(tool).getComponent().getClassName());

        String result = AppConfig.outputPath;
        assertTrue(new File(result).getName().startsWith("Watermark_clip_"));
        assertEquals(4.5, duration(result), 0.1);
        // In ffmpeg's crop=w:h:x:y with iw, ih the input size, corner is the 120x45 bottom-right
        // region and opposite the same size at the top-left.
        String corner = "crop=120:45:iw-120:ih-45", opposite = "crop=120:45:0:0";
        // At 1 s the stamped corner must move further from the source than the top-left does, by
        // more than 10, so the text landed only there.
        assertTrue(distance(pixels(result, 1, corner), pixels(video, 1, corner))
                > distance(pixels(result, 1, opposite), pixels(video, 1, opposite)) + 10);
    }

    @Test
    public void watermarkWithoutTextRunsNothing() {
        WaterMarkVideoActivity tool = openTool(openEditor(video), 9, WaterMarkVideoActivity.class);

        assertNull(done(tool));
        assertEquals(tool.getString(R.string.error_no_watermark_text), ShadowToast.getTextOfLatestToast());
        // An empty output folder shows no tool ran.
        assertEquals(0, new File(AppConfig.outputDirectory).list().length);
    }

    @Test
    public void stickerIsLaidOverTheVideo() {
        AddStickerActivity tool = openTool(openEditor(video), 10, AddStickerActivity.class);
        assertEquals(ShareVideoActvity.class.getName(), done(tool).getComponent().getClassName());

        assertTrue(new File(AppConfig.outputPath).getName().startsWith("Sticker_clip_"));
        // A single pixel at (50,50) of the frame at 1 s; & 0xff reads each signed byte as 0 to
        // 255, and the first must exceed 200 while the next two stay under 90.
        byte[] pixel = pixels(AppConfig.outputPath, 1, "crop=1:1:50:50");
        assertTrue((pixel[0] & 0xff) > 200 && (pixel[1] & 0xff) < 90 && (pixel[2] & 0xff) < 90);
    }

    @Test
    public void addMusicReplacesTheSoundWithThePickedFile() {
        VideoEditorActivity editor = openEditor(video);
        // A 3 s 440 Hz sine at 22050 Hz is written as the only file in the audio folder, so it is
        // what the tool picks.
        DeviceMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ar", "22050",
                AppConfig.audioFolder + "tone.mp3");
        AddMusicActivity tool = openTool(editor, 14, AddMusicActivity.class);
        assertEquals(ShareVideoActvity.class.getName(), done(tool).getComponent().getClassName());

        assertTrue(new File(AppConfig.outputPath).getName().startsWith("Music_clip_"));
        // One video and one audio stream, with the audio at the tone's 22050 Hz and the length cut
        // to the tone's 3 s rather than the clip's 4 s.
        assertEquals("video\naudio", probe(AppConfig.outputPath, "stream=codec_type"));
        assertEquals("22050", probe(AppConfig.outputPath, "stream=sample_rate"));
        assertEquals(3.0, duration(AppConfig.outputPath), 0.25);
    }

    @Test
    public void addMusicWithEmptyAudioFolderShowsToast() {
        AddMusicActivity tool = openTool(openEditor(video), 14, AddMusicActivity.class);

        assertNull(done(tool));
        assertEquals(tool.getString(R.string.error_no_music), ShadowToast.getTextOfLatestToast());
    }
}
