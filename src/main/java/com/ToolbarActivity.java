package com;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens: an AppCompatActivity, whose support action bar the screens use.
 */
public class ToolbarActivity extends AppCompatActivity {
}
