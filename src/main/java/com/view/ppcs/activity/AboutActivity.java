/*
 * Screen that shows this app's installed version name, read from PackageManager, or an empty
 * string if the package lookup fails.
 */
package com.view.ppcs.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;

/**
 * Shows the app's version name.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.about));
        ((TextView) findViewById(R.id.version_tv)).setText(getVersionName());
    }

    private String getVersionName() {
        try {
            // Flags of 0 are enough, since only versionName is read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
