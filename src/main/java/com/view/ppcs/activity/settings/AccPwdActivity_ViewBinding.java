/*
 * ButterKnife view binding for AccPwdActivity. The constructor finds each annotated view by id in
 * the source view and casts it to the field's type, failing if the view is missing. unbind clears
 * the same fields and the target.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class AccPwdActivity_ViewBinding implements Unbinder {
  private AccPwdActivity target;

  public AccPwdActivity_ViewBinding(AccPwdActivity target, View source) {
    this.target = target;

    target.oldPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_old_et, "field 'oldPwdEt'", EditText.class);
    target.newPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_new_et, "field 'newPwdEt'", EditText.class);
    target.confirmPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_confirm_et, "field 'confirmPwdEt'", EditText.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    AccPwdActivity target = this.target;
    // A second call throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.oldPwdEt = null;
    target.newPwdEt = null;
    target.confirmPwdEt = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}
