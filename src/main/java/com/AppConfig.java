package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The state the screens share: the app's folders, the last result and the range picked on the
 * timeline. Folder paths end in "/"; paths given as strings ("/" + folder ...) are under the
 * device's external storage.
 */
public class AppConfig {
    public static String baseDirectory;
    public static String appFolder = "VideoEditor";
    public static String tempFolder = "temp";
    public static String mergedFolder = "Merged";
    public static String savedVideosFolder = "Saved";
    public static String outputFolderName = "Videos";
    public static String audioFolderName = "Audio";
    public static String snapshotFolderName = "Snapshots";
    public static String outputDirectory;
    public static String audioFolder;
    public static String snapshotFolderPath;

    /** The last result, which the share screen shows, and its name. */
    public static String outputPath;
    public static String outputName;

    /** The range picked on the timeline, in seconds: the tools read totalDuration from startTime. */
    public static float startTime;
    public static float endTime;
    public static float totalDuration;
    public static float fastDuration;
    public static float adjustedDuration;
    public static float sourceStartTime, sourceEndTime, clipStartTime, clipEndTime;
    public static float startOffset, endOffset, scaleFactor;
    public static int splitPartCount;
    public static boolean activeFlag;
    public static String lastMessage;
    public static ArrayList<String> videoList = new ArrayList<String>();
    public static ArrayList<String> imageList = new ArrayList<String>();
    public static ArrayList<String> audioList = new ArrayList<String>();

    public static void createFolder(String path) {
        createFolder(new File(Environment.getExternalStorageDirectory(), path));
    }

    public static void createFolder(File folder) {
        folder.mkdirs();
    }

    public static void deleteFolder(String path) {
        deleteFolder(new File(Environment.getExternalStorageDirectory(), path));
    }

    public static void deleteFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        file.delete();
    }

    /**
     * Makes the new result known to the device's media library.
     */
    public static void init(Context context) {
        MediaScannerConnection.scanFile(context, new String[]{outputPath}, null, null);
    }

    /**
     * Saves a frame as a PNG image in the snapshot folder.
     */
    public static void saveBitmap(Bitmap bitmap) {
        try {
            FileOutputStream output = new FileOutputStream(snapshotFolderPath + "Snapshot_" + System.currentTimeMillis() + ".png");
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
