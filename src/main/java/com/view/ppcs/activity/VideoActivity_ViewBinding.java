/*
 * Connects each view field of VideoActivity to its widget in the given root view, and later clears
 * those fields again. The constructor looks up every ID and casts it to the field's type before
 * the activity uses its controls. After that, unbind() releases the references. The target field
 * is the shared state between the two: it is set by the constructor, and unbind() empties it so
 * the release runs only once.
 */
package com.view.ppcs.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;
import com.view.ppcs.api.DisplayManagerView;
import com.wang.avi.AVLoadingIndicatorView;

public class VideoActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind() runs; null afterwards, which is how a second unbind
   * call is detected.
   */
  private VideoActivity target;

  /**
   * Every lookup is required, so if an ID is absent from the inflated layout, or has an
   * incompatible type, Butter Knife throws an exception whose message names the field. No field is
   * left silently null.
   */
  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    target._displayManager = Utils.findRequiredViewAsType(source, R.id.displayManagerView, "field '_displayManager'", DisplayManagerView.class);
    target.captureBtn = Utils.findRequiredViewAsType(source, R.id.capture_btn, "field 'captureBtn'", ImageView.class);
    target.muteBtn = Utils.findRequiredViewAsType(source, R.id.mute_btn, "field 'muteBtn'", ImageView.class);
    target.VFlipBtn = Utils.findRequiredViewAsType(source, R.id.v_flip_btn, "field 'VFlipBtn'", ImageView.class);
    target.HFlipBtn = Utils.findRequiredViewAsType(source, R.id.h_flip_btn, "field 'HFlipBtn'", ImageView.class);
    target.talkBtn = Utils.findRequiredViewAsType(source, R.id.talk_btn, "field 'talkBtn'", ImageView.class);
    target.recordBtn = Utils.findRequiredViewAsType(source, R.id.record_btn, "field 'recordBtn'", ImageView.class);
    target.saturatedBtn = Utils.findRequiredViewAsType(source, R.id.saturated_img, "field 'saturatedBtn'", ImageView.class);
    target.brightnessBtn = Utils.findRequiredViewAsType(source, R.id.brightness_img, "field 'brightnessBtn'", ImageView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'loadingView'", AVLoadingIndicatorView.class);
    target.recordFlagLl = Utils.findRequiredViewAsType(source, R.id.record_flag_ll, "field 'recordFlagLl'", LinearLayout.class);
    target.recordTimeTv = Utils.findRequiredViewAsType(source, R.id.record_time_tv, "field 'recordTimeTv'", TextView.class);
    // The cast type given here, LinearLayout, is what must match the layout element, whatever the
    // field name's suffix suggests; the same holds for the next line.
    target.saturatedSeekbarRl = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar_rl, "field 'saturatedSeekbarRl'", LinearLayout.class);
    target.brightnessSeekbarRl = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar_rl, "field 'brightnessSeekbarRl'", LinearLayout.class);
    target.playbackSeekBarRl = Utils.findRequiredViewAsType(source, R.id.seek_bar_rl, "field 'playbackSeekBarRl'", RelativeLayout.class);
    target.bottomBarLl = Utils.findRequiredViewAsType(source, R.id.bottom_bar_ll, "field 'bottomBarLl'", LinearLayout.class);
    // The field name ends in Ll but is filled from the top_bar_rl ID as a RelativeLayout, so the
    // declared field type in VideoActivity must accept that class.
    target.topBarLl = Utils.findRequiredViewAsType(source, R.id.top_bar_rl, "field 'topBarLl'", RelativeLayout.class);
    target.playbackSeekBar = Utils.findRequiredViewAsType(source, R.id.playback_seekbar, "field 'playbackSeekBar'", SeekBar.class);
    target.qualityTv = Utils.findRequiredViewAsType(source, R.id.quality_tv, "field 'qualityTv'", TextView.class);
    target.allTimeTv = Utils.findRequiredViewAsType(source, R.id.play_alltime_tv, "field 'allTimeTv'", TextView.class);
    target.playTimeTv = Utils.findRequiredViewAsType(source, R.id.play_time_tv, "field 'playTimeTv'", TextView.class);
    target.ledBtn = Utils.findRequiredViewAsType(source, R.id.led_img, "field 'ledBtn'", ImageView.class);
    target.lightBtn = Utils.findRequiredViewAsType(source, R.id.light_img, "field 'lightBtn'", ImageView.class);
    target.micClipImg = Utils.findRequiredViewAsType(source, R.id.mic_clip_img, "field 'micClipImg'", ImageView.class);
    target.talkFlgRl = Utils.findRequiredViewAsType(source, R.id.talk_flag_rl, "field 'talkFlgRl'", RelativeLayout.class);
    target.saturatedSeekBar = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar, "field 'saturatedSeekBar'", SeekBar.class);
    target.brightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'brightnessSeekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local first so that the field can be cleared before the views are
    // released; calling unbind twice then hits the null check and throws.
    VideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view field drops the activity's references to the widgets, so the view tree is
    // no longer reachable through these fields once unbinding is done.
    target._displayManager = null;
    target.captureBtn = null;
    target.muteBtn = null;
    target.VFlipBtn = null;
    target.HFlipBtn = null;
    target.talkBtn = null;
    target.recordBtn = null;
    target.saturatedBtn = null;
    target.brightnessBtn = null;
    target.loadingView = null;
    target.recordFlagLl = null;
    target.recordTimeTv = null;
    target.saturatedSeekbarRl = null;
    target.brightnessSeekbarRl = null;
    target.playbackSeekBarRl = null;
    target.bottomBarLl = null;
    target.topBarLl = null;
    target.playbackSeekBar = null;
    target.qualityTv = null;
    target.allTimeTv = null;
    target.playTimeTv = null;
    target.ledBtn = null;
    target.lightBtn = null;
    target.micClipImg = null;
    target.talkFlgRl = null;
    target.saturatedSeekBar = null;
    target.brightnessSeekBar = null;
  }
}
