/*
 * Lets the user pick a speed, size or rotation for the clip chosen in the editor, then runs a
 * bundled ffmpeg binary to write the result and opens ShareVideoActvity. The "position" extra sets
 * mode (2 fast, 3 slow, 12 resize, 13 rotate), which picks the option list shown in the horizontal
 * list and, on Done, which AsyncTask runs. Each task builds its ffmpeg filter from selectedIndex
 * and sets the output name and path in AppConfig in onPreExecute. ffmpeg runs on the worker thread
 * in doInBackground, and onPostExecute closes the dialog and opens the share screen. The trim
 * range read from AppConfig.startTime and totalDuration is shared with other screens through
 * static fields.
 */
package com.obdevel.videoeditor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdevel.videoeditor.R;
import com.obdevel.videoeditor.VideoTrim.VideoLibTrim;
import com.obdevel.videoeditor.Views.HorizontalListView;
import com.AppConfig;
import com.OptionAdapter;
import com.ToolbarActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoMotionActivity extends ToolbarActivity {

	@Override
	public void onBackPressed() {

		// Sets the static flag on VideoEditorActivity before the default back handling finishes
		// this screen; the toolbar home button goes through this same method.
		VideoEditorActivity.pendingVideoLoad = true;
		
		super.onBackPressed();
	}

	TextView sizeView;
	TextView labelView;
	/**
	 * Raw path from the intent; it is used as the ffmpeg input and as the base of the output name.
	 */
	String videoFileName;
	Uri videoUri;
	private VideoLibTrim timeLine;
	ProgressDialog progressDialog;
	/**
	 * Operation code from the "position" extra; onCreate and the Done handler both branch on the
	 * same four values.
	 */
	int mode;
	int screenWidth, screenHeight;

	/**
	 * Filter strings are written in onPreExecute and read in runFfmpeg or doInBackground, so they
	 * must be set before the worker thread starts.
	 */
	String videoFilter, rotateFilter, resizeFilter;
	String selectedOption, timestamp;
	HorizontalListView motionList;

	/**
	 * Stays 0 until the user taps an item, so Done with no tap uses the first option, which
	 * matches the label text set in onCreate.
	 */
	int selectedIndex;
	/**
	 * Read once, when the activity is constructed, from the static duration on
	 * VideoEditorActivity; later changes to that field are not seen here.
	 */
	float duration = VideoEditorActivity.durationSeconds;
	/**
	 * Labels shown in the list; the tasks map selectedIndex by its position in this array, so the
	 * order here must match their if-chains.
	 */
	String[] speedOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motionvideo);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.title_fastmotion));

		Intent intent = getIntent();
		videoFileName = intent.getStringExtra("videofilename");
		mode = intent.getIntExtra("position", 0);

		videoUri = Uri.parse(videoFileName);

		labelView = (TextView) findViewById(R.id.txtlable);
		sizeView = (TextView) findViewById(R.id.tv_size);

		// for Fast Motion

		if (mode == 2) {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title_fastmotion));
			labelView.setText("Speed is : ");
			sizeView.setText("1.5x");
			// Each label n maps in FastMotionTask to a PTS factor of about 1/n, for example 2x to
			// 0.5.
			speedOptions = new String[] { "1.5x", "2x", "3x", "4x", "5x", "6x" };
		} else

		// for Slow Motion

		if (mode == 3) {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title_slowmotion));
			labelView.setText("Speed is : ");
			// Label 1/n maps in SlowMotionTask to a PTS factor of n.
			speedOptions = new String[] { "1/2x", "1/3x", "1/4x", "1/5x",
					"1/6x" };
			sizeView.setText("1/2x");
		} else

		// for Size Resize

		if (mode == 12) {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title_resize_video));
			labelView.setText("Size is : ");
			// Width x height pairs in the same order as the scale filters in ResizeVideoTask;
			// "DisplayFIT" at index 8 uses the screen size.
			speedOptions = new String[] { "240x120", "480x320", "840x420",
					"1080x720", "120x240", "320x480", "420x840", "720x1080",
					"DisplayFIT" };
			sizeView.setText("240x120");
		} else

		// for Rotate

		if (mode == 13) {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title_rotate_video));
			labelView.setText("Angle is : ");
			speedOptions = new String[] { "90", "180", "270", "Mirror" };
			sizeView.setText("90");
		}

		// The timeline view shows the clip and gets the whole duration as its maximum, truncated
		// to whole seconds by the int cast.
		timeLine = (VideoLibTrim) findViewById(R.id.timeLine);

		if (timeLine != null) {
			timeLine.setMaxDuration((int) duration);
			timeLine.setVideoURI(videoUri);
			timeLine.setVideoInformationVisibility(true);
		}

		// Width and height are stored here for the DisplayFIT scale option in ResizeVideoTask.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		motionList = (HorizontalListView) findViewById(R.id.hlist_motion);
		motionList.setAdapter(new OptionAdapter(this, speedOptions));
		motionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Stores only the index and updates the label; no filter is built until Done
				// starts a task.
				selectedIndex = position;
				selectedOption = speedOptions[selectedIndex];
				sizeView.setText(selectedOption);

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.done:

			// Both values at zero mean no trim was chosen, so the whole clip is used: start 0 with
			// the total duration equal to the full length.
			if (AppConfig.startTime == 0 && AppConfig.totalDuration == 0) {

				AppConfig.startTime = 0;
				// With no trim chosen, this makes -t cover the whole clip, for example 30 seconds
				// of a 30 second video.
				AppConfig.totalDuration = duration;
			}

			// Built before the task starts because every onPreExecute puts it in the output name;
			// it has minute resolution, so two runs of the same mode on the same file within one
			// minute give the same path, and -y makes ffmpeg overwrite it.
			timestamp = new SimpleDateFormat("HH-mm_dd-MMM")
					.format(new Date());

			// For Fast Motion

			if (mode == 2) {
				// An AsyncTask instance can run only once, so each Done press makes a new one.
				FastMotionTask task = new FastMotionTask();
				task.execute();

			} else

			// For Slow Motion

			if (mode == 3) {

				SlowMotionTask task = new SlowMotionTask();
				task.execute();
				
			} else

			// For Resize Motion

			if (mode == 12) {

				ResizeVideoTask task = new ResizeVideoTask();
				task.execute();
				
			} else

			// For Rotate Motion

			if (mode == 13) {

				RotateVideoTask task = new RotateVideoTask();
				task.execute();

			}

			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Speeds the clip up by shrinking its presentation timestamps; the speed-up factor is the
	 * reciprocal of the PTS factor.
	 */
	final class FastMotionTask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(VideoMotionActivity.this);
			progressDialog.setMessage("Speed Video Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// Maps the label index to a setpts factor of about 1/speed, so timestamps shrink and
			// the clip plays faster.
			if (selectedIndex == 0) {

				videoFilter = "setpts=0.667*PTS";
				// The expected output length is stored for other screens, for example a 30 second
				// range at 1.5x gives 30 * 0.667 = 20.01 seconds.
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.667);

			} else if (selectedIndex == 1) {

				videoFilter = "setpts=0.5*PTS";
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.5);

			} else if (selectedIndex == 2) {
				videoFilter = "setpts=0.333*PTS";
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.333);
			} else if (selectedIndex == 3) {
				videoFilter = "setpts=0.25*PTS";
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.25);
			} else if (selectedIndex == 4) {
				videoFilter = "setpts=0.2*PTS";
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.2);
			} else if (selectedIndex == 5) {
				videoFilter = "setpts=0.1667*PTS";
				AppConfig.fastDuration = (float) (AppConfig.totalDuration * 0.1667);
			}

			String videoname = "Vid";

			try {
				// Strips known extensions with plain substring replacement, so "clip.mp4" becomes
				// "clip"; if File throws, the name stays "Vid".
				videoname = new File(videoFileName).getName().replace(".mp4",
						"").replace(".mkv", "").replace(".3gp", "")
						.replace(".avi", "").replace(".vob", "");
			} catch (Exception ex) {
			}

			// For example a source "clip.mp4" becomes Fast_clip_ plus the timestamp, with ".mp4"
			// added for the path.
			AppConfig.outputName = "Fast_" + videoname + "_" + timestamp;
			AppConfig.outputPath = AppConfig.outputDirectory
					+ AppConfig.outputName + ".mp4";

		}

		@Override
		protected String doInBackground(Object... params) {

			// Copies the fields into locals at the start of the worker run so the command uses the
			// values set in onPreExecute.
			String videoFileName = VideoMotionActivity.this.videoFileName;
			String videoFilter = VideoMotionActivity.this.videoFilter;
			String videoOutputPath = AppConfig.outputPath;

			try {

				// Seeks with -ss before -i and limits the read to totalDuration seconds, then sets
				// 12 fps, applies the filter and drops audio with -an; -y overwrites an existing
				// output file.
				ProcessBuilder processBuilder = new ProcessBuilder(
						"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss",
						"" + AppConfig.startTime, "-t",
						"" + AppConfig.totalDuration, "-i", videoFileName,
						"-r", "12", "-vf", videoFilter, "-an", videoOutputPath);

				// ffmpeg writes its progress to stderr; merging it into stdout lets one reader
				// drain everything, so the child cannot stall on a full pipe.
				Process process = processBuilder.redirectErrorStream(true)
						.start();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;

				Log.v("", "***Starting FFMPEG***");

				// readLine returns null only when ffmpeg closes its output, so this loop also
				// waits for the process to finish.
				while ((line = reader.readLine()) != null) {
					Log.d("", "***" + line + "***");
				}

				Log.d("Stop", "After While");
				// Called after the stream ends; the exit code is not read, so a failed run looks
				// the same as a good one.
				process.destroy();
			} catch (IOException e) {
				Log.v("", "Catch memory");
				e.printStackTrace();
			}
			// The result is always null, and onPostExecute opens the share screen without checking
			// it.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (progressDialog != null)
				progressDialog.dismiss();

			// The share screen gets no extras here and must find the output through
			// AppConfig.outputPath.
			startActivity(new Intent(getApplicationContext(),
					ShareVideoActvity.class));
		}
	}

	/**
	 * Slows the clip down by stretching presentation timestamps; apart from the filter factors it
	 * uses the same command and flow as FastMotionTask.
	 */
	final class SlowMotionTask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(VideoMotionActivity.this);
			progressDialog.setMessage("Slowing Video...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			if (selectedIndex == 0) {

				// A factor of 2.0 doubles every timestamp, so each frame lasts twice as long.
				videoFilter = "setpts=2.0*PTS";
				// The slow-motion duration is computed the same way, the factor following the
				// label (1/2x: twice as long); -t still takes totalDuration, the length of the range
				// that is read.
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 2.0);

			} else if (selectedIndex == 1) {
				videoFilter = "setpts=3.0*PTS";
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 3.0);
			} else if (selectedIndex == 2) {
				videoFilter = "setpts=4.0*PTS";
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 4.0);
			} else if (selectedIndex == 3) {
				videoFilter = "setpts=5.0*PTS";
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 5.0);
			} else if (selectedIndex == 4) {
				videoFilter = "setpts=6.0*PTS";
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 6.0);
			} else if (selectedIndex == 5) {
				videoFilter = "setpts=4.0*PTS";
				AppConfig.adjustedDuration = (float) (AppConfig.totalDuration * 4.0);
			}

			String videoname = "Vid";

			try {
				videoname = new File(videoFileName).getName().replace(".mp4",
						"").replace(".mkv", "").replace(".3gp", "")
						.replace(".avi", "").replace(".vob", "");
			} catch (Exception ex) {
			}

			AppConfig.outputName = "Slow_" + videoname + "_" + timestamp;
			AppConfig.outputPath = AppConfig.outputDirectory
					+ AppConfig.outputName + ".mp4";
		}

		/**
		 * Builds the same ffmpeg command as FastMotionTask, with 12 fps output and no audio, and
		 * blocks until the process output ends.
		 */
		private String runFfmpeg() {

			String videoFileName = VideoMotionActivity.this.videoFileName;
			String videoFilter = VideoMotionActivity.this.videoFilter;
			String videoOutputPath = AppConfig.outputPath;

			try {

				ProcessBuilder processBuilder = new ProcessBuilder(
						"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss",
						"" + AppConfig.startTime, "-t",
						"" + AppConfig.totalDuration, "-i", videoFileName,
						"-r", "12", "-vf", videoFilter, "-an", videoOutputPath);

				Process process = processBuilder.redirectErrorStream(true)
						.start();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;

				Log.v("", "***Starting FFMPEG***");

				while ((line = reader.readLine()) != null) {
					Log.d("", "***" + line + "***");
				}

				Log.d("Stop", "After While");
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected String doInBackground(Object... params) {
			return runFfmpeg();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			startActivity(new Intent(getApplicationContext(),
					ShareVideoActvity.class));
		}
	}

	/**
	 * Scales the selected range to a fixed size or to the screen size and keeps the default ffmpeg
	 * codecs.
	 */
	final class ResizeVideoTask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(VideoMotionActivity.this);
			progressDialog
					.setMessage("Resizing Video...Sit back and relax.This may take Min while, depending on file size.");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// Index order matches the labels in onCreate; for the scale filter the first number is
			// the width, so "240x120" becomes scale=240:120.
			if (selectedIndex == 0) {

				resizeFilter = "scale=240:120";

			} else if (selectedIndex == 1) {

				resizeFilter = "scale=480:320";

			} else if (selectedIndex == 2) {
				resizeFilter = "scale=840:420";
			} else if (selectedIndex == 3) {
				resizeFilter = "scale=1080:720";
			} else if (selectedIndex == 4) {
				resizeFilter = "scale=120:240";
			} else if (selectedIndex == 5) {
				resizeFilter = "scale=320:480";
			} else if (selectedIndex == 6) {
				resizeFilter = "scale=420:840";
			} else if (selectedIndex == 7) {
				resizeFilter = "scale=720:1080";
			} else if (selectedIndex == 8) {
				// DisplayFIT uses the width and height saved in onCreate, for example a 1080 by
				// 1920 screen gives scale=1080:1920.
				resizeFilter = "scale=" + screenWidth + ":" + screenHeight;
			}
			String videoname = "Vid";

			try {
				videoname = new File(videoFileName).getName().replace(".mp4",
						"").replace(".mkv", "").replace(".3gp", "")
						.replace(".avi", "").replace(".vob", "");
			} catch (Exception ex) {
			}

			AppConfig.outputName = "Resize_" + videoname + "_" + timestamp;
			AppConfig.outputPath = AppConfig.outputDirectory
					+ AppConfig.outputName + ".mp4";
		}

		private String runFfmpeg() {

			String videoFileName = VideoMotionActivity.this.videoFileName;
			String videoFilter = VideoMotionActivity.this.resizeFilter;
			String videoOutputPath = AppConfig.outputPath;

			try {

				// No -an or -r is passed, so audio and frame rate keep ffmpeg's defaults; "-strict
				// experimental" lets ffmpeg use encoders marked experimental.
				ProcessBuilder processBuilder = new ProcessBuilder(
						"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss",
						"" + AppConfig.startTime, "-t",
						"" + AppConfig.totalDuration, "-i", videoFileName,
						"-vf", videoFilter, "-strict", "experimental",
						videoOutputPath);

				Process process = processBuilder.redirectErrorStream(true)
						.start();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;

				Log.v("", "***Starting FFMPEG***");

				while ((line = reader.readLine()) != null) {
					Log.d("", "***" + line + "***");
				}

				Log.d("Stop", "After While");
				process.destroy();
			} catch (IOException e) {
				Log.v("", "Catch memory");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected String doInBackground(Object... params) {
			return runFfmpeg();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			startActivity(new Intent(getApplicationContext(),
					ShareVideoActvity.class));
		}
	}

	/**
	 * Rotates or mirrors the range with transpose filters, re-encodes with libx264 and passes the
	 * output path on to the share screen.
	 */
	final class RotateVideoTask extends AsyncTask<Object, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(VideoMotionActivity.this);
			progressDialog.setMessage("Rotating Video...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// transpose=1 turns the picture 90 degrees clockwise, two in a row give 180, and
			// transpose=2 turns it 90 degrees counterclockwise, which is the same as 270
			// clockwise.
			if (selectedIndex == 0) {

				rotateFilter = "transpose=1";

			} else if (selectedIndex == 1) {

				rotateFilter = "transpose=1,transpose=1";

			} else if (selectedIndex == 2) {
				rotateFilter = "transpose=2";
			} else if (selectedIndex == 3) {
				// The "Mirror" option is built from two chained transposes and not from a flip
				// filter.
				rotateFilter = "transpose=0,transpose=1";
			}

			String videoname = "Vid";

			try {
				videoname = new File(videoFileName).getName().replace(".mp4",
						"").replace(".mkv", "").replace(".3gp", "")
						.replace(".avi", "").replace(".vob", "");
			} catch (Exception ex) {
			}

			AppConfig.outputName = "Rotate_" + videoname + "_" + timestamp;
			AppConfig.outputPath = AppConfig.outputDirectory
					+ AppConfig.outputName + ".mp4";
		}

		private String runFfmpeg() {

			String videoFileName = VideoMotionActivity.this.videoFileName;
			String videoFilter = VideoMotionActivity.this.rotateFilter;
			String videoOutputPath = AppConfig.outputPath;

			try {

				// Outputs 25 fps and encodes with libx264 at the ultrafast preset; no audio flags
				// are passed, so audio follows ffmpeg's defaults.
				ProcessBuilder processBuilder = new ProcessBuilder(
						"/data/data/com.obdevel.videoeditor/ffmpeg", "-y", "-ss",
						"" + AppConfig.startTime, "-t",
						"" + AppConfig.totalDuration, "-i", videoFileName,
						"-r", "25", "-vf", videoFilter, "-c:v", "libx264",
						"-preset", "ultrafast", videoOutputPath);

				Process process = processBuilder.redirectErrorStream(true)
						.start();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;

				Log.v("", "***Starting FFMPEG***");

				while ((line = reader.readLine()) != null) {
					Log.d("", "***" + line + "***");
				}

				Log.d("Stop", "After While");
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected String doInBackground(Object... params) {
			return runFfmpeg();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			Intent intent = new Intent(getApplicationContext(),
					ShareVideoActvity.class);

			// Unlike the other three tasks, this one also passes the output path as the
			// "videofilename" extra.
			intent.putExtra("videofilename", AppConfig.outputPath);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
