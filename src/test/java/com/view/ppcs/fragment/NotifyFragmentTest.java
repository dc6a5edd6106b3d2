package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Notifications tab: its list, edit mode and select all.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyFragmentTest {
    private final TabTestSupport app = new TabTestSupport();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void listsEditsAndSelectsAll() {
        app.storeCameras();
        app.startApp();
        app.showTab(R.id.tab_notify);
        ListView list = (ListView) app.activity.findViewById(R.id.notify_lv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2018-01-01 15:15:15", ((TextView) row(list, 0).findViewById(R.id.time_txt)).getText().toString());

        // the list opens in edit mode: a tap on a row's box checks it
        list.getChildAt(1).findViewById(R.id.select_cb).performClick();
        assertEquals(R.mipmap.uncheck, box(list, 0));
        assertEquals(R.mipmap.check, box(list, 1));

        // select all checks every row; a second tap clears them
        app.activity.findViewById(R.id.right_tv).performClick();
        assertEquals(R.mipmap.check, box(list, 0));
        assertEquals(R.mipmap.check, box(list, 1));
        app.activity.findViewById(R.id.right_tv).performClick();
        assertEquals(R.mipmap.uncheck, box(list, 0));
        assertEquals(R.mipmap.uncheck, box(list, 1));

        // edit leaves edit mode: the rows show their arrow, and back
        app.activity.findViewById(R.id.left_tv).performClick();
        // Outside edit mode, the box shows the ic_right arrow instead of a check state.
        assertEquals(R.mipmap.ic_right, box(list, 0));
        app.activity.findViewById(R.id.left_tv).performClick();
        assertEquals(R.mipmap.uncheck, box(list, 0));
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The resource the row's box shows. */
    private static int box(ListView list, int position) {
        // Drawables cannot be compared by value, so the resource the background was created from
        // is compared instead.
        return shadowOf(row(list, position).findViewById(R.id.select_cb).getBackground()).getCreatedFromResId();
    }
}
