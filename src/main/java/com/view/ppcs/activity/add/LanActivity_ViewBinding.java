/*
 * Binds and releases LanActivity's device list and its refresh image; unbind() may be called only
 * once and throws on a second call.
 */
package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class LanActivity_ViewBinding implements Unbinder {
  private LanActivity target;

  public LanActivity_ViewBinding(LanActivity target, View source) {
    this.target = target;

    target.lanLv = Utils.findRequiredViewAsType(source, R.id.lan_device_lv, "field 'lanLv'", ListView.class);
    target.refreshBtn = Utils.findRequiredViewAsType(source, R.id.right_image, "field 'refreshBtn'", ImageView.class);
  }

  @Override
  public void unbind() {
    LanActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lanLv = null;
    target.refreshBtn = null;
  }
}
