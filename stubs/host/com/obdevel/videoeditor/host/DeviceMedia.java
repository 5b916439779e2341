// Stand-in for the device's media store and media metadata (stubs/), for runs under Robolectric,
// the app's host here, which answers a MediaStore query with no rows and MediaMetadataRetriever
// with nothing. Given a folder of real video files, it registers a provider for MediaStore's
// authority ("media") whose rows and deletes come from those files, and feeds Robolectric's
// MediaMetadataRetriever and MediaPlayer shadows what this machine's ffprobe and ffmpeg read from
// them: duration, frame size and a frame for each second.
package com.obdevel.videoeditor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.obdevel.videoeditor.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DeviceMedia extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "_size", "duration", "datetaken"};
    private final List<Object[]> rows = new ArrayList<>();

    /** Registers the media store over the files of folder, in name order, and feeds their metadata. */
    public static DeviceMedia install(File folder) {
        DeviceMedia provider = Robolectric.setupContentProvider(DeviceMedia.class, "media");
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            long duration = describe(file.getPath());
            provider.rows.add(new Object[]{provider.rows.size() + 1L, file.getPath(), file.getName(),
                    String.valueOf(file.length()), String.valueOf(duration), String.valueOf(file.lastModified())});
        }
        // the editor's snapshot sound, a raw resource of the app
        long click = Math.round(Double.parseDouble(probe("format=duration", "src/main/res/raw/screen.ogg")[0]) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obdevel.videoeditor/" + R.raw.screen),
                new ShadowMediaPlayer.MediaInfo((int) click, 0));
        return provider;
    }

    /**
     * Feeds the metadata shadow the file's duration (ms), frame size and its frames at each whole
     * second (the first also as the default frame), and returns the duration.
     */
    public static long describe(String path) {
        String[] size = probe("stream=width,height", path);
        long duration = Math.round(Double.parseDouble(probe("format=duration", path)[0]) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        if (size.length < 2) {
            return duration;
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        try {
            File frames = Files.createTempDirectory("frames").toFile();
            run("ffmpeg", "-v", "error", "-i", path, "-vf", "fps=1:round=up", frames + "/%d.png");
            for (int second = 0; new File(frames, (second + 1) + ".png").exists(); second++) {
                byte[] png = Files.readAllBytes(new File(frames, (second + 1) + ".png").toPath());
                Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
                ShadowMediaMetadataRetriever.addFrame(path, second * 1000000L, frame);
                if (second == 0) {
                    ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return duration;
    }

    /** The values ffprobe reads of the first video stream or of the format, one each. */
    public static String[] probe(String entries, String path) {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", path).trim().split("\n");
    }

    public static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            String text = new String(output.readAllBytes(), StandardCharsets.ISO_8859_1);
            process.waitFor();
            return text;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        String last = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            // a content URI that ends in an id names one row
            if (!last.matches("\\d+") || row[0].equals(Long.parseLong(last))) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /** Deletes the row that a selection of the form "_id=N" names. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (Iterator<Object[]> it = rows.iterator(); it.hasNext(); ) {
            if (("_id=" + it.next()[0]).equals(selection)) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        return "video/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the stand-in media store lists a folder");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in media store lists a folder");
    }
}
