/*
 * Drives the editor's tools end to end on the harness's 4-second clip. Each test taps an editor
 * menu position that opens ExtractMusicActivity, picks a range, presses Done and checks the
 * written file with ffprobe and sampled frames. Positions 0, 1, 4, 7 and 15 cover audio
 * extraction, trim, reverse, mute and GIF. Several tests press Done again with a new range on the
 * same screen, to check that the new output follows the second range.
 */
package com.obdevel.videoeditor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.AppConfig;
import com.obdevel.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExtractMusicActivityTest extends AppHarness {

    @Test
    public void extractMp3OfTheRangeOpensAlbumOnAudioTab() {
        ExtractMusicActivity tool = openTool(openEditor(video), 0, ExtractMusicActivity.class);
        range(tool, 1, 3);
        Intent album = done(tool);

        assertEquals(SavedItemActivity.class.getName(), album.getComponent().getClassName());
        // Exactly one file is expected, which relies on each test starting with its own empty
        // storage.
        String[] audio = new File(AppConfig.audioFolder).list();
        assertEquals(1, audio.length);
        // The video's name, then hour-minute and day-month, with an .mp3 extension and no tool
        // prefix.
        assertTrue(audio[0].matches("clip_\\d\\d-\\d\\d_\\d\\d-\\w+\\.mp3"));
        assertEquals("audio", probe(AppConfig.audioFolder + audio[0], "stream=codec_type"));
        // Range 1..3 gives 3 - 1 = 2 seconds, within 0.1 s.
        assertEquals(2.0, duration(AppConfig.audioFolder + audio[0]), 0.1);

        SavedItemActivity saved = open(SavedItemActivity.class, album);
        // The album opens on tab 1, the audio folder, and the new file is that tab's first entry.
        assertEquals(1, ((ViewPager) saved.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(audio[0], tab(saved, 1).getAdapter().getItem(0));
    }

    @Test
    public void trimReadsExactlyThePickedRange() {
        ExtractMusicActivity trim = openTool(openEditor(video), 1, ExtractMusicActivity.class);
        range(trim, 1, 3);
        Intent share = done(trim);

        assertEquals(ShareVideoActvity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(AppConfig.outputPath).getName().startsWith("Trim_clip_"));
        assertEquals(2.0, duration(AppConfig.outputPath), 0.25);
        byte[] first = pixels(AppConfig.outputPath, 0, "scale=8:6");
        // The result's first frame, shrunk to 8x6, must match the source frame at second 1 within
        // a mean difference of 8 per byte, so the cut begins at the picked start.
        assertTrue(distance(first, pixels(video, 1, "scale=8:6")) < 8);

        // a second run in the same minute writes over the first result
        range(trim, 0, 1);
        done(trim);
        assertEquals(1.0, duration(AppConfig.outputPath), 0.25);
    }

    @Test
    public void reversePlaysTheFramesBackwards() {
        // No bar is moved, so start and length stay 0 and the tool uses the whole 4 seconds.
        done(openTool(openEditor(video), 4, ExtractMusicActivity.class));

        assertTrue(new File(AppConfig.outputPath).getName().startsWith("Reverse_clip_"));
        assertEquals(4.0, duration(AppConfig.outputPath), 0.1);
        byte[] first = pixels(AppConfig.outputPath, 0, "scale=8:6");
        // The first reversed frame must be nearer the source's last frame, at 3.96 s, than its
        // first.
        assertTrue(distance(first, pixels(video, 3.96, "scale=8:6"))
                < distance(first, pixels(video, 0, "scale=8:6")));
    }

    @Test
    public void muteOfTheRangeLeavesNoAudioStream() {
        ExtractMusicActivity mute = openTool(openEditor(video), 7, ExtractMusicActivity.class);
        range(mute, 1, 3);
        done(mute);

        assertTrue(new File(AppConfig.outputPath).getName().startsWith("Mute_clip_"));
        // ffprobe prints one codec_type per stream, so a lone "video" means no audio stream was
        // written.
        assertEquals("video", probe(AppConfig.outputPath, "stream=codec_type"));
        assertEquals(2.0, duration(AppConfig.outputPath), 0.25);

        range(mute, 0, 1);
        done(mute);
        assertEquals(1.0, duration(AppConfig.outputPath), 0.25);
    }

    @Test
    public void gifOfTheRangeIsWrittenAndTheTempFolderRemoved() {
        ExtractMusicActivity gif = openTool(openEditor(video), 15, ExtractMusicActivity.class);
        range(gif, 1, 3);
        done(gif);

        assertTrue(new File(AppConfig.outputPath).getName().matches("GIF_.*\\.gif"));
        assertEquals("gif", probe(AppConfig.outputPath, "format=format_name"));
        // Width and height come out on separate lines, and the GIF keeps the source's 320x240.
        assertEquals("320\n240", probe(AppConfig.outputPath, "stream=width,height"));
        assertEquals(2.0, duration(AppConfig.outputPath), 0.15);
        // The temp folder under the app folder must be gone once the GIF is written.
        assertFalse(new File(AppConfig.baseDirectory + "/" + AppConfig.appFolder + "/temp").exists());

        range(gif, 0, 1);
        done(gif);
        // The second range 0..1 gives 1 second, within 0.15 s.
        assertEquals(1.0, duration(AppConfig.outputPath), 0.15);
    }
}
