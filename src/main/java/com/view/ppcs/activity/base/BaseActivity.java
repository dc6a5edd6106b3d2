/*
 * Base screen for activities that share a title bar with a title, a top line and an optional
 * right-hand image button. onCreate sets a light status bar, binds annotated views with
 * ButterKnife and pushes the activity onto the shared ActivityStack. The subclasses here call
 * setContentView before super.onCreate, so their layout exists when the binding runs.
 */
package com.view.ppcs.activity.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.view.ppcs.R;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.StatusBarUtil;
import com.view.ppcs.support.UiUtil;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the right-hand image, gives it the click listener and tints it between the line and
     * title-blue colours before setting the image.
     */
    public void setRightButton(int resId, View.OnClickListener listener) {

        ImageView imageView = (ImageView) findViewById(R.id.right_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(listener);
        UiUtil.setTintColors(imageView, getResources().getColor(R.color.line_color), getResources().getColor(R.color.title_blue));
        imageView.setImageResource(resId);
    }

    @SuppressLint("ResourceType")
    public void setTopLineColor() {
        ImageView lineImageView = (ImageView) findViewById(R.id.top_bar_line);
        lineImageView.setBackgroundColor(getResources().getColor(R.color.line_color));

    }

    /**
     * The View argument is not used; the method just closes this activity.
     */
    public void back(View v) {
        finish();
    }

    public void setTitleText(String text) {
        // Setting a title also recolours the top line.
        setTopLineColor();
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setLightStatusBar(this);
        // ButterKnife looks views up in the current content view, so the layout must already be
        // set at this point.
        ButterKnife.bind(this);
        ActivityStack.getInstance().push(this);
    }
}
