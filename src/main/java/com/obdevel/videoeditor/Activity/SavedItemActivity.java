/*
 * Shows saved items in a ViewPager with a SmartTabLayout, and on storage access resets the app's
 * folders and the shared AppConfig clip state. onCreate builds the pager, then either calls
 * setupAppFolders directly (before Android M, or when both storage permissions are held) or
 * requests the permissions. onRequestPermissionsResult calls setupAppFolders once access is
 * granted. The "Value" extra chooses the starting tab.
 */
package com.obdevel.videoeditor.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Toast;

import com.obdevel.videoeditor.R;
import com.ToolbarActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.SavedItemPagerAdapter;
import com.AppConfig;

import java.io.File;

public class SavedItemActivity extends ToolbarActivity {

    SavedItemPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager;
    SmartTabLayout tabLayout;
    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so only this
     * request's answer is handled here.
     */
    int permissionRequestCode = 4;
    /**
     * Deletes the merged, temp and saved-video folders by string path, clears the AppConfig media
     * lists and time fields, then sets baseDirectory to the external storage root. It then creates
     * the same three folders under that root.
     */
    private static void setupAppFolders() {
        AppConfig.deleteFolder("/" + AppConfig.appFolder + "/" + AppConfig.mergedFolder);
        AppConfig.deleteFolder("/" + AppConfig.appFolder + "/" + AppConfig.tempFolder);
        AppConfig.deleteFolder("/" + AppConfig.appFolder + "/" + AppConfig.savedVideosFolder);

        AppConfig.videoList.clear();
        AppConfig.imageList.clear();
        AppConfig.audioList.clear();
        AppConfig.sourceStartTime = 0;
        AppConfig.sourceEndTime = 0;
        AppConfig.clipStartTime = 0;
        AppConfig.clipEndTime = 0;
        AppConfig.endTime = 0;

        // MergeVideoActivity builds its temp folder path from baseDirectory, so this must run
        // before a merge.
        AppConfig.baseDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).toString();
        AppConfig.createFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConfig.appFolder + "/" + AppConfig.savedVideosFolder + "/"));
        AppConfig.createFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConfig.appFolder + "/" + AppConfig.mergedFolder + "/"));
        AppConfig.createFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConfig.appFolder + "/" + AppConfig.tempFolder + "/"));
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saveditem);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Saved Video Album");
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new SavedItemPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (SmartTabLayout)findViewById(R.id.tabs);
        tabLayout.setViewPager(viewPager);

        // Both permissions are required; before Android M they are granted at install time and no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED))) {
            setupAppFolders();
        } else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    permissionRequestCode);
        try{
        // The returned value is not stored, so this call has no effect on the screen.
        getIntent().getBooleanExtra("HOME", false);
        }catch (Exception ed){
            ed.printStackTrace();
        }
        try {
            // With no "Value" extra, the pager opens on the first tab (index 0).
            viewPager.setCurrentItem(getIntent().getIntExtra("Value",0));

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home :
                onBackPressed();
                break;
        }
        // Every menu item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode != permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Requires exactly two results and checks only the first one, the write permission, before
        // setting up the folders.
        if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setupAppFolders();

        } else
            Toast.makeText(this, "Permission Not Granted", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
