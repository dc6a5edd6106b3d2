/*
 * Forwards PreferenceActivity's lifecycle, content-view, menu and title calls to one
 * AppCompatDelegate created on first use. installViewFactory and the delegate's onCreate run
 * before super.onCreate. Post-create, post-resume, configuration, stop and destroy are passed on
 * after the framework's own handling.
 */
package com.view.ppcs.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

/**
 * A PreferenceActivity that uses AppCompat through an AppCompatDelegate, with the app's title bar
 * helpers (as in BaseActivity). The content view goes through the delegate, so the layout must
 * hold the title bar and a ListView with the id android:id/list.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before any view is inflated, so it comes before
        // super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Also resets the top bar line colour, as BaseActivity.setTitleText does.
     */
    public void setTitleText(String text) {
        ImageView lineImageView = (ImageView) findViewById(R.id.top_bar_line);
        // The layout must hold top_bar_line and title, or findViewById returns null here.
        lineImageView.setBackgroundColor(getResources().getColor(R.color.line_color));
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus inflate through the delegate so that AppCompat attributes in menu resources are
        // understood.
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        // All content goes through the delegate, which places it inside its own decor.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // The delegate owns the menu, so invalidation goes to it instead of the framework.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created once on first use and reused afterwards; no AppCompatCallback is passed.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
