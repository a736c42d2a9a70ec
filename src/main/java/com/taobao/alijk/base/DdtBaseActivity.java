package com.taobao.alijk.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.taobao.alijk.sport.R;

/**
 * Base screen of the app: an AppCompat activity whose green action bar shows the custom view the
 * screen sets on it.
 */
public class DdtBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alijk_ui_color_green_00caab)));
        }
    }
}
