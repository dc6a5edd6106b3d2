package com.view.ppcs.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.fragment.DeviceFragment;
import com.view.ppcs.fragment.MoreFragment;
import com.view.ppcs.fragment.NotifyFragment;
import com.view.ppcs.fragment.PhotoFragment;
import com.view.ppcs.fragment.VideoFragment;

/**
 * Launcher screen: five tabs, each a fragment created the first time its tab is chosen and then
 * attached or detached, so its view and onResume come again each time its tab is chosen (the
 * fragments keep their root view for that). A push notification opens it with a "did" extra,
 * which is handed to DeviceFragment as its "did" argument.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup tabGroup;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        tabGroup = (RadioGroup) findViewById(R.id.tab_group);
        tabGroup.setOnCheckedChangeListener(this);
        // A restored RadioGroup may already have tab_device checked. check() on the checked id
        // fires no change, so the tab is shown directly.
        if (tabGroup.getCheckedRadioButtonId() == R.id.tab_device) {
            showTab(R.id.tab_device);
        } else {
            // Fires onCheckedChanged, which shows the tab.
            tabGroup.check(R.id.tab_device);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        showTab(checkedId);
    }

    private void showTab(int tabId) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tagOf(tabId));
        // The tab already on screen needs no transaction.
        if (fragment != null && fragment == currentFragment) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (currentFragment != null) {
            // Detach keeps the fragment in the manager but destroys its view; attach later builds
            // the view again.
            transaction.detach(currentFragment);
        }
        if (fragment == null) {
            fragment = newFragment(tabId);
            // The tag is how this fragment is found the next time its tab is chosen.
            transaction.add(R.id.content, fragment, tagOf(tabId));
        } else {
            transaction.attach(fragment);
        }
        // now, not later: RadioGroup.check() reports the change twice, and the second call must
        // find this fragment by its tag
        transaction.commitNow();
        currentFragment = fragment;
    }

    private Fragment newFragment(int tabId) {
        switch (tabId) {
            case R.id.tab_video:
                return new VideoFragment();
            case R.id.tab_photo:
                return new PhotoFragment();
            case R.id.tab_notify:
                return new NotifyFragment();
            case R.id.tab_more:
                return new MoreFragment();
            // tab_device and any other id get DeviceFragment.
            default:
                DeviceFragment deviceFragment = new DeviceFragment();
                // Read only when DeviceFragment is first created; a fragment found by its tag
                // keeps its old arguments.
                String did = getIntent().getStringExtra("did");
                if (did != null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("did", did);
                    deviceFragment.setArguments(arguments);
                }
                return deviceFragment;
        }
    }

    private String tagOf(int tabId) {
        // One tag per tab id, so each tab has at most one fragment.
        return "tab_" + tabId;
    }
}
