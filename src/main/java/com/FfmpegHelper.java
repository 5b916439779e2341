package com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The merge's ffmpeg steps: each clip is re-encoded to one size and format, so that the concat
 * demuxer can join them without encoding again.
 */
public class FfmpegHelper {

    /**
     * Re-encodes seconds start..end of the clip at size ("WxH"), each side rounded down to even
     * as libx264 needs for yuv420p, into outputPath.
     */
    public static void encodeClip(String path, String start, String end, String size, String outputPath) {
        String length = String.valueOf(Float.parseFloat(end) - Float.parseFloat(start));
        String[] sides = size.split("x");
        String scale = Integer.parseInt(sides[0]) / 2 * 2 + ":" + Integer.parseInt(sides[1]) / 2 * 2;
        run("/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss", start, "-t", length, "-i", path,
                "-vf", "scale=" + scale + ",setsar=1", "-r", "25", "-c:v", "libx264", "-preset", "ultrafast",
                "-c:a", "aac", "-ar", "44100", "-ac", "2", outputPath);
    }

    /**
     * Runs ffmpeg with its output drained, and returns once it has finished.
     */
    public static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // drain the output until ffmpeg finishes
            while (reader.readLine() != null) {
            }
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the concat demuxer's list of the clips beside them, by name, and returns its path.
     */
    public static String createConcatList(ArrayList<String> paths) throws IOException {
        File list = new File(new File(paths.get(0)).getParentFile(), "list.txt");
        FileWriter writer = new FileWriter(list);
        try {
            for (String path : paths) {
                writer.write("file '" + new File(path).getName() + "'\n");
            }
        } finally {
            writer.close();
        }
        return list.getPath();
    }
}
