/*
 * Builds the album's three tabs. Each tab is a fragment listing the file names in one AppConfig
 * folder, chosen by the tab number stored in its arguments. Tapping a name stores that file in
 * AppConfig as the current result and opens the share screen, which reads it from there.
 */
package com;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdevel.videoeditor.Activity.ShareVideoActvity;
import com.obdevel.videoeditor.R;

import java.io.File;

/**
 * The album's tabs: 0 Video (the output folder), 1 Audio (the audio folder), 2 Image (the
 * snapshot folder).
 */
public class SavedItemPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Video", "Audio", "Image"};

    public SavedItemPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // The tab index goes in the arguments bundle, which the framework keeps when it recreates
        // the fragment, so onCreateView can read it back under "tab".
        Bundle arguments = new Bundle();
        arguments.putInt("tab", position);
        Fragment fragment = new FolderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        // Three tabs, one per title. getPageTitle indexes the same array, so only positions 0 to 2
        // are valid.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    /**
     * Lists the files of its tab's folder; a tap opens the share screen for that file.
     */
    public static class FolderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This order must match TITLES. The paths are read each time the view is built, so
            // folders set after the adapter was made still apply.
            String[] folders = {AppConfig.outputDirectory, AppConfig.audioFolder, AppConfig.snapshotFolderPath};
            String folder = folders[getArguments().getInt("tab")];
            // A folder path that is unset, missing or unreadable (listFiles returns null) gives an
            // empty list instead of a null array.
            File[] listed = folder == null ? null : new File(folder).listFiles();
            final File[] files = listed == null ? new File[0] : listed;
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            ListView listView = new ListView(getActivity());
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_option, names));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // files is final and captured, so position picks the same File whose name was
                    // shown. The share screen reads the chosen file from AppConfig, not from the
                    // intent.
                    AppConfig.outputPath = files[position].getPath();
                    AppConfig.outputName = files[position].getName();
                    startActivity(new Intent(getActivity(), ShareVideoActvity.class));
                }
            });
            return listView;
        }
    }
}
