/*
 * Connects MenuActivity's animation image, two panels, OK button and three menu entries to their
 * layout widgets, and clears them on unbind. Each lookup is required and typed, so a missing or
 * mismatched ID fails at bind time rather than leaving a null field. The target reference is
 * cleared first in unbind, so a second call throws instead of running again.
 */
package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class MenuActivity_ViewBinding implements Unbinder {
  private MenuActivity target;

  /**
   * The three menu entries are bound as RelativeLayout rows rather than buttons; MenuActivity
   * attaches its click listener to these rows.
   */
  public MenuActivity_ViewBinding(MenuActivity target, View source) {
    this.target = target;

    target.animImg = Utils.findRequiredViewAsType(source, R.id.anim_img, "field 'animImg'", ImageView.class);
    target.menuLl = Utils.findRequiredViewAsType(source, R.id.menu_ll, "field 'menuLl'", LinearLayout.class);
    target.tipLl = Utils.findRequiredViewAsType(source, R.id.tip_ll, "field 'tipLl'", LinearLayout.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.wifiBtn = Utils.findRequiredViewAsType(source, R.id.add_wifi_btn, "field 'wifiBtn'", RelativeLayout.class);
    target.onlineBtn = Utils.findRequiredViewAsType(source, R.id.add_online_btn, "field 'onlineBtn'", RelativeLayout.class);
    target.apBtn = Utils.findRequiredViewAsType(source, R.id.add_ap_btn, "field 'apBtn'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // Copying target to a local and nulling the field first is what lets the null check turn a
    // repeated unbind into an exception.
    MenuActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.animImg = null;
    target.menuLl = null;
    target.tipLl = null;
    target.okBtn = null;
    target.wifiBtn = null;
    target.onlineBtn = null;
    target.apBtn = null;
  }
}
