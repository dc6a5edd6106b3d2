/*
 * Opens the More tab through TabTestSupport and checks the version text and that the About row
 * starts AboutActivity. It then builds that activity from the intent, destroys it, and checks that
 * the garbage collector can reclaim it.
 */
package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.activity.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

/**
 * The More tab: the version name, and About.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    private final TabTestSupport app = new TabTestSupport();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void showsVersionAndOpensAbout() throws InterruptedException {
        app.storeCameras();
        app.startApp();
        // the Devices tab, once
        assertEquals(1, app.activity.getSupportFragmentManager().getFragments().size());
        app.showTab(R.id.tab_more);
        assertEquals("1.0", ((TextView) app.activity.findViewById(R.id.app_ver_tv)).getText().toString());

        app.activity.findViewById(R.id.about_ll).performClick();
        Intent about = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // once closed, About is not kept in memory
        WeakReference<Activity> closed = openAndClose(about);
        // Up to 50 collections, 20 ms apart (about a second), run before the weak reference must
        // be cleared.
        for (int i = 0; i < 50 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(closed.get());
    }

    private static WeakReference<Activity> openAndClose(Intent about) {
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class, about).setup();
        assertEquals("1.0", ((TextView) screen.get().findViewById(R.id.version_tv)).getText().toString());
        // The activity is paused, stopped and destroyed before only a weak reference to it is
        // returned.
        return new WeakReference<Activity>(screen.pause().stop().destroy().get());
    }
}
