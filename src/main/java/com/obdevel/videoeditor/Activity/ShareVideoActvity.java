/*
 * Shows the output file named by AppConfig.outputPath with a thumbnail, title, duration and size,
 * and offers ways to open or share it. onCreate picks a share MIME type and a thumbnail from the
 * path's extension, reads the duration once through MediaMetadataRetriever and releases it, then
 * wires five click listeners. Each listener builds a FileProvider content Uri for videoPath under
 * the authority packageName + ".provider" and grants read access to it. Three listeners send it to
 * one fixed app package, one goes through the system chooser, and the card opens it in a viewer.
 * videoPath and shareType are set in onCreate and read later by the listeners.
 */
package com.obdevel.videoeditor.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdevel.videoeditor.R;
import com.ToolbarActivity;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.AppConfig;

import java.io.File;

/**
 * The view fields point into activity_sharevideo once onCreate has run, and the listeners read
 * videoPath and shareType at click time, not when they are created.
 */
public class ShareVideoActvity extends ToolbarActivity {
    LinearLayout facebookButton;
    ImageView thumbnailView;
    TextView titleView;
    TextView durationView;
    TextView sizeView;
    LinearLayout instagramButton;
    LinearLayout moreButton;
    String videoPath;
    LinearLayout whatsappButton;
    /**
     * Created with the activity and released near the end of onCreate, after the one duration read
     * that uses it.
     */
    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    /**
     * Size of the file at videoPath in whole KB, rounded down by integer division; a missing file
     * has length 0 and so shows 0 KB.
     */
    int fileSizeKb;
    // the type the file is sent as: a video, an audio file, else (.gif) an image
    String shareType = "image/*";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharevideo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Share Video");
        // The path comes from static AppConfig state rather than from the Intent; a null path
        // would throw at the first endsWith call below.
        this.videoPath = AppConfig.outputPath;
        System.out.println("Path : " + this.videoPath);
        AppConfig.init(this);
        this.thumbnailView = (ImageView) findViewById(R.id.iv_thumb);
        this.titleView = (TextView) findViewById(R.id.dVideoTitle);
        this.durationView = (TextView) findViewById(R.id.dVideoDuration);
        this.sizeView = (TextView) findViewById(R.id.txtsize);
        this.facebookButton = (LinearLayout) findViewById(R.id.ll_facebook);
        this.whatsappButton = (LinearLayout) findViewById(R.id.ll_whatsapp);
        this.instagramButton = (LinearLayout) findViewById(R.id.ll_instagram);
        this.moreButton = (LinearLayout) findViewById(R.id.ll_more);
        BitmapRequestBuilder<String, Bitmap> thumbnailRequest;
        if (this.videoPath.endsWith(".mp3") || this.videoPath.endsWith(".aac") || this.videoPath.endsWith(".wav")) {
            // Audio files get the music drawable as a placeholder while Glide loads; dontAnimate
            // turns off the fade from the placeholder to the bitmap.
            thumbnailRequest = Glide.with(this).load(this.videoPath).asBitmap().placeholder(R.drawable.ic_music).dontAnimate();
            thumbnailRequest.into(this.thumbnailView);
            this.shareType = "audio/*";
        } else if (this.videoPath.endsWith(".mp4") || this.videoPath.endsWith(".avi") || this.videoPath.endsWith(".mkv") || this.videoPath.endsWith(".vob") || this.videoPath.endsWith(".gif")) {
            thumbnailRequest = Glide.with(this).load(this.videoPath).asBitmap().centerCrop();
            thumbnailRequest.into(this.thumbnailView);
            if (!this.videoPath.endsWith(".gif")) {
                this.shareType = "video/*";
            }
        } else {
            this.thumbnailView.setImageResource(R.mipmap.ic_launcher);
        }
        // Audio and .gif paths never reach the retriever; every other path, including unknown
        // extensions, is tried, and the view is hidden only if that fails.
        if (this.videoPath.endsWith(".mp3") || this.videoPath.endsWith(".aac") || this.videoPath.endsWith(".wav") || this.videoPath.endsWith(".gif")) {
            this.durationView.setVisibility(View.GONE);
        } else {
            try {
                this.metadataRetriever.setDataSource(this, Uri.parse(this.videoPath));
                // A missing duration comes back null, and parseLong then throws, so any failure
                // just hides the duration view.
                this.durationView.setText(VideoGalleryActivity.formatDuration(Long.parseLong(this.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))));
            } catch (Exception e) {
                this.durationView.setVisibility(View.GONE);
            }
        }
        // Release runs on every path, even when setDataSource was never called or threw, and a
        // failure here is only logged.
        try {
            this.metadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no output name set, the title stays empty rather than falling back to the file
        // name.
        CharSequence title = "";
        if (AppConfig.outputName != null) {
            title = AppConfig.outputName;
        }
        this.titleView.setText(title);
        this.fileSizeKb = (int) (new File(this.videoPath).length() / 1024);
        // Above 1024 KB the size shows in whole MB, rounded down: 5,000,000 bytes is 4882 KB and
        // shows 4 MB, while exactly 1024 KB still shows as 1024 KB.
        if (this.fileSizeKb > 1024) {
            this.sizeView.setText(this.fileSizeKb / 1024 + " MB");
        } else {
            this.sizeView.setText(this.fileSizeKb + " KB");
        }
        findViewById(R.id.dCardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent;
                // Video extensions, .gif and audio open through FileProvider. Any other extension
                // makes the card do nothing.
                if (ShareVideoActvity.this.videoPath.endsWith(".mp4") || ShareVideoActvity.this.videoPath.endsWith(".avi") || ShareVideoActvity.this.videoPath.endsWith(".mkv") || ShareVideoActvity.this.videoPath.endsWith(".vob") || ShareVideoActvity.this.videoPath.endsWith(".gif")) {
                    try {
                        // The Uri given to the constructor is replaced by setDataAndType, which
                        // sets the content Uri and the type together; calling setData and setType
                        // separately would each clear the other.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareVideoActvity.this.videoPath));
                        intent.setDataAndType(FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)), "video/*");
                        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content Uri.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ShareVideoActvity.this.startActivity(intent);
                    } catch (Exception e) {
                        // Failures such as no app handling the type, or a path outside the
                        // provider's configured roots, are only logged, so the tap shows nothing
                        // to the user.
                        e.printStackTrace();
                    }
                } else if (ShareVideoActvity.this.videoPath.endsWith(".mp3") || ShareVideoActvity.this.videoPath.endsWith(".aac") || ShareVideoActvity.this.videoPath.endsWith(".wav")) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareVideoActvity.this.videoPath));
                        intent.setDataAndType(FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)), "audio/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ShareVideoActvity.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        this.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(ShareVideoActvity.this.shareType);
                    // A file:// Uri may not leave the app from Android 7 on; the provider's content
                    // Uri is read through the granted permission.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // setPackage limits the send to one app; if that app is not installed,
                    // startActivity throws ActivityNotFoundException, which the catch turns into a
                    // toast.
                    intent.setPackage("com.facebook.katana");
                    ShareVideoActvity.this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ShareVideoActvity.this, "Facebook doesn'dSavedPath installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        this.whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(ShareVideoActvity.this.shareType);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Same send as the first share button aimed at another package, with the same
                    // toast when that app is absent.
                    intent.setPackage("com.whatsapp");
                    ShareVideoActvity.this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ShareVideoActvity.this, "Whatsapp doesn'dSavedPath installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        this.instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(ShareVideoActvity.this.shareType);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Same pattern again; only the package and the toast text differ.
                    intent.setPackage("com.instagram.android");
                    ShareVideoActvity.this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ShareVideoActvity.this, "Instagram doesn'dSavedPath installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // This send has no fixed package, so the chooser below lists every app that
                // accepts shareType, and no catch surrounds it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(ShareVideoActvity.this.shareType);
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareVideoActvity.this, ShareVideoActvity.this.getPackageName() + ".provider", new File(ShareVideoActvity.this.videoPath)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ShareVideoActvity.this.startActivity(Intent.createChooser(intent, "Share Image using"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_home; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up arrow goes back; d_home opens SavedItemActivity with a HOME extra and finishes
        // this screen; any other item is consumed and does nothing.
        if (itemId != android.R.id.home) {
            if (itemId == R.id.d_home) {
                Intent intent = new Intent(this, SavedItemActivity.class);
                intent.putExtra("HOME", true);
                startActivity(intent);
                finish();
            }
            return true;
        }
        onBackPressed();
        return true;
    }
}
