/*
 * Shows the app's version name and opens the About screen when its row is tapped.
 */
package com.view.ppcs.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.activity.AboutActivity;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    RelativeLayout aboutLayout;
    TextView versionText;

    /**
     * Reads versionName from the package manager; if the package is not found, it prints the stack
     * trace and returns an empty string.
     */
    private String getVersionName() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initViews(View view) {
        versionText = (TextView) view.findViewById(R.id.app_ver_tv);
        versionText.setText(getVersionName());

        aboutLayout = (RelativeLayout) view.findViewById(R.id.about_ll);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, null);
        // initViews later replaces this listener on the About row with one that opens
        // AboutActivity; the version row keeps this one.
        view.findViewById(R.id.about_ll).setOnClickListener(this);

        view.findViewById(R.id.ver_ll).setOnClickListener(this);

        setTitle(getString(R.string.tabbar_more), view);
        initTitleBar(view);
        initViews(view);
        return view;
    }


    @Override
    public void onClick(View v) {
        // Reads the id but acts on no view, so taps that reach here change nothing.
        v.getId();
    }
}
