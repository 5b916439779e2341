/*
 * Lists every video MediaStore reports on external storage and passes the picked one either back
 * to a merge caller or on to VideoEditorActivity. onCreate asks for storage permission on Android
 * 6 and above and loads the list only once read access is granted. loadVideos fills the shared
 * cursor, which VideoAdapter reads to build rows and the item click listener reads to find the
 * chosen path. Both move that same cursor and reuse the columnIndex field, so each read positions
 * the cursor first. MergeVideoActivity.launchingGallery decides the flow: when it is set, picks
 * and back presses end the activity with a videofilemerge result; when clear, a pick starts the
 * editor with videofilename.
 */
package com.obdevel.videoeditor.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdevel.videoeditor.R;
import com.ToolbarActivity;
import com.bumptech.glide.Glide;
import com.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoGalleryActivity extends ToolbarActivity {
    /**
     * Scratch index that getView and the click listener both overwrite before each cursor read; no
     * value of it is relied on between calls.
     */
    private int columnIndex;
    /**
     * Filled by loadVideos through managedQuery, which ties the cursor to this activity's
     * lifecycle; the adapter and click listener that read it are only attached after it is set.
     */
    private Cursor cursor;
    String currentPath;
    ImageView iconView;
    ListView listView;
    private View galleryView;
    /**
     * Read in onActivityResult for videoRequestCode; if it is null there, the NullPointerException
     * is caught and shown as a toast.
     */
    private Uri videoUri;
    ProgressDialog progressDialog;
    /**
     * The two request codes tell this screen's permission prompt and its picked-video result apart
     * in their callbacks.
     */
    int permissionRequestCode = 4;
    int videoRequestCode = 2;
    /**
     * Built on the main thread during construction, so the delayed merge result below runs on the
     * main thread.
     */
    final Handler handler = new Handler();
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
            System.gc();
            // The cursor is moved to the clicked row before reading, since getView may have left
            // it on any other row.
            VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("_data");
            VideoGalleryActivity.this.cursor.moveToPosition(position);
            // Declared final so the delayed Runnable below can capture it.
            final String videoPath = VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.columnIndex);
            if (!new File(videoPath).exists()) {
                // A row whose file no longer exists is removed from MediaStore by its _id, read
                // while the cursor still sits on this row.
                VideoGalleryActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=" + VideoGalleryActivity.this.cursor.getInt(VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("_id")), null);
                Toast.makeText(VideoGalleryActivity.this.getApplicationContext(), R.string.error_file_not_exist, Toast.LENGTH_SHORT).show();
            } else if (MergeVideoActivity.launchingGallery) {
                VideoGalleryActivity.this.progressDialog = new ProgressDialog(VideoGalleryActivity.this);
                VideoGalleryActivity.this.progressDialog.setMessage("Wait");
                VideoGalleryActivity.this.progressDialog.setIndeterminate(true);
                VideoGalleryActivity.this.progressDialog.setCancelable(false);
                VideoGalleryActivity.this.progressDialog.getWindow().setGravity(Gravity.CENTER);
                VideoGalleryActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                VideoGalleryActivity.this.progressDialog.show();
                // Waits 1500 ms with a non-cancelable spinner, then returns RESULT_OK with the
                // path and closes.
                VideoGalleryActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent();
                        intent.putExtra("videofilemerge", videoPath);
                        VideoGalleryActivity.this.progressDialog.dismiss();
                        VideoGalleryActivity.this.setResult(RESULT_OK, intent);
                        VideoGalleryActivity.this.finish();
                    }
                }, 1500);
            } else {
                // The editor gets the raw file path in videofilename, and this screen is not
                // finished here.
                Intent intent = new Intent(VideoGalleryActivity.this, VideoEditorActivity.class);
                intent.putExtra("videofilename", videoPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                VideoGalleryActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Rows come straight from the shared cursor: getCount is its row count, and getItem and
     * getItemId just echo the position, so only the cursor holds row data.
     */
    public final class VideoAdapter extends BaseAdapter {
        private Context context;
        private final SimpleDateFormat dateFormat;

        public VideoAdapter(Context context) {
            this.context = context;
            // Locale.ENGLISH keeps month abbreviations in English whatever the device language;
            // the hours use the device's default time zone.
            this.dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        }

        @Override
        public final int getCount() {
            return VideoGalleryActivity.this.cursor.getCount();
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        public final View getView(int position, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call; the view passed in for reuse is ignored.
            View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_videogallery, null);
            // Fields are filled in the order path, name, size, thumbnail, duration, date; an
            // exception at one step leaves that field and all later ones at their layout defaults.
            try {
                TextView titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                TextView sizeView = (TextView) itemView.findViewById(R.id.dVideoSize);
                TextView durationView = (TextView) itemView.findViewById(R.id.txtDuration);
                TextView dateView = (TextView) itemView.findViewById(R.id.txtdate);
                // iconView is an activity field, so it holds only the icon of the row built last;
                // the Glide call below uses it before the next getView replaces it.
                VideoGalleryActivity.this.iconView = (ImageView) itemView.findViewById(R.id.imgIcon);
                VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("_data");
                VideoGalleryActivity.this.cursor.moveToPosition(position);
                VideoGalleryActivity.this.currentPath = VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.columnIndex);
                VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("_display_name");
                VideoGalleryActivity.this.cursor.moveToPosition(position);
                titleView.setText(VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.columnIndex));
                VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("_size");
                VideoGalleryActivity.this.cursor.moveToPosition(position);
                // _size is parsed as a long in bytes, as files reach past 2 GB, and then divided
                // down. For example, 3,145,728 bytes is 3072 KB, which shows as "Size : 3MB".
                long sizeKb = Long.parseLong(VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.columnIndex)) / 1024;
                float size = sizeKb;
                // Below 1024 KB the size stays in KB; above that, it is cut to whole MB, so
                // 1,572,864 bytes is 1536 KB and shows 1MB.
                if (size < 1024.0f) {
                    sizeView.setText("Size : " + sizeKb + "KB");
                } else {
                    sizeView.setText("Size : " + (int) (size / 1024.0f) + "MB");
                }
                Glide.with(this.context).load(VideoGalleryActivity.this.currentPath).placeholder(R.drawable.rotate_drawable).dontAnimate()
                        .into(VideoGalleryActivity.this.iconView);
                VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("duration");
                VideoGalleryActivity.this.cursor.moveToPosition(position);
                // duration is in milliseconds; a null value makes parseLong throw
                // NumberFormatException, and the date is then left unset too.
                durationView.setText(VideoGalleryActivity.formatDuration(Long.parseLong(VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("duration")))));
                VideoGalleryActivity.this.columnIndex = VideoGalleryActivity.this.cursor.getColumnIndexOrThrow("datetaken");
                VideoGalleryActivity.this.cursor.moveToPosition(position);
                // datetaken is parsed as epoch milliseconds; for example, 0 formats as 01-Jan-1970
                // 00:00:00 when the device zone is UTC.
                dateView.setText(this.dateFormat.format(new Date(Long.parseLong(VideoGalleryActivity.this.cursor.getString(VideoGalleryActivity.this.columnIndex)))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds by integer division, and leaves out the
     * hour part when it is zero; both this list and the share screen use it.
     */
    public static String formatDuration(long millis) {
        long hours;
        try {
            hours = millis / 3600000;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // remainder is what is left after the whole hours: for 3,725,000 ms, hours is 1 and
        // remainder is 125,000, giving 2 minutes and 5 seconds, and the text 1:2:05.
        long remainder = millis - (3600000 * hours);
        long minutes = remainder / 60000;
        String minutesText = String.valueOf(minutes);
        // Only a zero minute count is padded, so 30,000 ms gives 00:30, while 305,000 ms gives
        // 5:05.
        if (minutesText.equals("0")) {
            minutesText = "00";
        }
        long seconds = (remainder - (60000 * minutes)) / 1000;
        // Seconds below 10 get a leading zero, so 65,000 ms gives 1:05.
        String secondsText = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        StringBuilder sb;
        if (hours > 0) {
            sb = new StringBuilder();
            sb.append(hours);
            sb.append(":");
        } else {
            sb = new StringBuilder();
        }
        return sb.append(minutesText).append(":").append(secondsText).toString();
    }

    private void loadVideos() {
        System.gc();
        // Queries every external video row with no filter and no sort order; the six columns are
        // exactly the ones getView and the click listener read.
        this.cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "_size", "duration", "datetaken"}, null, null, null);
        this.cursor.getCount();
        this.listView = (ListView) findViewById(R.id.dVideoListGallery);
        // The adapter gets the application context, so its row inflation and Glide loads follow
        // the application rather than this activity.
        this.listView.setAdapter(new VideoAdapter(getApplicationContext()));
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a videoRequestCode result with RESULT_OK is handled; the editor gets videoUri as a
        // string in videofilename, and this screen finishes.
        if (requestCode == this.videoRequestCode && resultCode == RESULT_OK) {
            try {
                String uri = this.videoUri.toString();
                Intent editorIntent = new Intent(this, VideoEditorActivity.class);
                editorIntent.putExtra("videofilename", uri);
                startActivity(editorIntent);
                finish();
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), R.string.error_file_not_exist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (MergeVideoActivity.launchingGallery) {
            StringBuilder sb = new StringBuilder();
            // Appending a null reference writes the text null, so the videofilemerge extra is the
            // string "null"; result code 2 differs from RESULT_OK, which lets the caller tell a
            // back press from a pick.
            sb.append((Object) null);
            sb.append("");
            Intent intent = new Intent();
            intent.putExtra("videofilemerge", sb.toString());
            setResult(2, intent);
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_videogallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_gallery));

        this.galleryView = findViewById(R.id.gallary_activity);
        // The prompt appears only on Android 6 and above when read access is missing, and it asks
        // for write and read together; onRequestPermissionsResult then loads the list, while older
        // versions load it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, this.permissionRequestCode);
        } else {
            loadVideos();
        }
        AppConfig.activeFlag = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow acts; every item is reported as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.permissionRequestCode) {
            // Granted means exactly two results came back and the second one,
            // READ_EXTERNAL_STORAGE, the one the list needs, equals PERMISSION_GRANTED.
            boolean granted = grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                loadVideos();
            } else {
                // On denial no adapter is set, so the list stays empty apart from this Snackbar;
                // the prompt is tried again the next time onCreate runs.
                Snackbar.make(this.galleryView, R.string.permission_storage, Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
