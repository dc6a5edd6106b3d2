/*
 * Binding helper that fills the activity's wifiLv and connectedTv fields from the inflated view by
 * id, failing if a required view is missing or of the wrong type. unbind nulls both fields and
 * clears target, so a second unbind throws IllegalStateException.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class WifiActivity_ViewBinding implements Unbinder {
    private WifiActivity target;

    public WifiActivity_ViewBinding(WifiActivity target, View source) {
        this.target = target;

        target.wifiLv = Utils.findRequiredViewAsType(source, R.id.wifi_lv, "field 'wifiLv'", ListView.class);
        target.connectedTv = Utils.findRequiredViewAsType(source, R.id.connected_tv, "field 'connectedTv'", TextView.class);
    }

    @Override
    public void unbind() {
        WifiActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.wifiLv = null;
        target.connectedTv = null;
    }
}
