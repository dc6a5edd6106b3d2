/*
 * ButterKnife view binding for IrActivity. The constructor finds each annotated view by id in the
 * source view, casts it to the field's type and stores it on the target, failing if a view is
 * missing. It covers the two mode icons, the mode and time rows, the timer layout, the two time
 * labels and the OK and cancel buttons. unbind clears each of these fields and drops the target,
 * so the views can be released with the activity.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class IrActivity_ViewBinding implements Unbinder {
  private IrActivity target;

  /**
   * The ids must exist in activity_setting_ir with these types, or construction fails with the
   * quoted field name in the error.
   */
  public IrActivity_ViewBinding(IrActivity target, View source) {
    this.target = target;

    target.manualIv = Utils.findRequiredViewAsType(source, R.id.right_1, "field 'manualIv'", ImageView.class);
    target.timerIv = Utils.findRequiredViewAsType(source, R.id.right_2, "field 'timerIv'", ImageView.class);
    target.manualRl = Utils.findRequiredViewAsType(source, R.id.manual_rl, "field 'manualRl'", RelativeLayout.class);
    target.timerRl = Utils.findRequiredViewAsType(source, R.id.timer_rl, "field 'timerRl'", RelativeLayout.class);
    target.startTimeRl = Utils.findRequiredViewAsType(source, R.id.start_time_rl, "field 'startTimeRl'", RelativeLayout.class);
    target.endTimeRl = Utils.findRequiredViewAsType(source, R.id.end_time_rl, "field 'endTimeRl'", RelativeLayout.class);
    target.timerLl = Utils.findRequiredViewAsType(source, R.id.timer_ll, "field 'timerLl'", LinearLayout.class);
    target.startTimeTv = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'startTimeTv'", TextView.class);
    target.endTimeTv = Utils.findRequiredViewAsType(source, R.id.end_time_tv, "field 'endTimeTv'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    IrActivity target = this.target;
    // A second call throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.manualIv = null;
    target.timerIv = null;
    target.manualRl = null;
    target.timerRl = null;
    target.startTimeRl = null;
    target.endTimeRl = null;
    target.timerLl = null;
    target.startTimeTv = null;
    target.endTimeTv = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}
