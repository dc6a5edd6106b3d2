package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

/**
 * Binds the seven form views of ManualActivity; every id must exist in the layout with the type
 * given or construction throws.
 */
public class ManualActivity_ViewBinding implements Unbinder {
  private ManualActivity target;

  public ManualActivity_ViewBinding(ManualActivity target, View source) {
    this.target = target;

    target.nameEt = Utils.findRequiredViewAsType(source, R.id.add_name_et, "field 'nameEt'", EditText.class);
    target.idEt = Utils.findRequiredViewAsType(source, R.id.add_id_et, "field 'idEt'", EditText.class);
    target.passwordEt = Utils.findRequiredViewAsType(source, R.id.add_password_et, "field 'passwordEt'", EditText.class);
    target.scanBtn = Utils.findRequiredViewAsType(source, R.id.scan_btn, "field 'scanBtn'", Button.class);
    target.lanBtn = Utils.findRequiredViewAsType(source, R.id.lan_btn, "field 'lanBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
  }

  @Override
  public void unbind() {
    ManualActivity target = this.target;
    // Fails on a second unbind; the target is cleared before the fields so that repeat calls are
    // caught.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameEt = null;
    target.idEt = null;
    target.passwordEt = null;
    target.scanBtn = null;
    target.lanBtn = null;
    target.cancelBtn = null;
    target.okBtn = null;
  }
}
