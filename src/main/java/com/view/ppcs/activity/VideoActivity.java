/*
 * Runs one device's video screen in one of two modes: live viewing, or playback of an SD file when
 * the "sdfile" intent extra is present. onCreate picks the device, restores its saved quality,
 * wires the controls, registers this activity for frame and command callbacks, and requests device
 * and video info. onResume opens the live stream or starts playback, and onPause takes a thumbnail
 * and shuts things down. Frame, record and command callbacks write into fields (byte and time
 * counters, led/light status, devVideoInfo). Small Handlers turn those fields into UI updates,
 * several of them rescheduling themselves every second until removed.
 */
package com.view.ppcs.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.microembed.displaymodule.DisplayView;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.DisplayManagerView;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.IFrameInfo;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerFrameCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.FrameInfo;
import com.view.ppcs.api.helper.AudioRecorderHelper;
import com.view.ppcs.api.util.DateUtil;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.MediaFiles;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.support.VideoQualityPrefs;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

/**
 * The three interfaces are how the activity receives events: display touches come through the
 * listener set in setupControls, and frame, record and command callbacks come through the
 * singletons set in registerCallbacks.
 */
public class VideoActivity extends BaseActivity implements DisplayManagerView.OnDisplayManagerViewListener, ICmdResponse,
		IFrameInfo {

	/**
	 * 1 shows the HD label and 2 the BD label; any other value falls through to VGA. The default
	 * of 2 is replaced in onCreate by the quality saved for this device.
	 */
	private int quality = 2;
	
	private Device device;
	private String logTag = "guo..Video";
	/**
	 * Kept in step with device.isMute and the mute button image; true means the stream plays
	 * without audio.
	 */
	private boolean muted = true;
	/**
	 * Comes from the "size" extra (default 0) and becomes the playback seek bar's max, so it is in
	 * the same units as playbackBytes.
	 */
	private int playbackSize;
	private String sdFilePath;

	private boolean isPlayback;
	/**
	 * Never reassigned here, so onResume always resumes playback with 1, while onPause sends 5.
	 */
	private int playbackCmd = 1;

	/**
	 * Filled from the GET_DEV_VIDEOINFO reply and reused by sendBrightness and sendSaturation, so
	 * each set command also carries the other last-known value.
	 */
	private CmdData.DevVideoInfo devVideoInfo;

	@BindView(R.id.allTime_tv)
	public TextView allTimeTv;
	@BindView(R.id.playTime_tv)
	public TextView playTimeTv;

	@BindView(R.id.brightness_seekbar)
	public SeekBar brightnessSeekBar;

	@BindView(R.id.saturated_seekbar)
	public SeekBar saturatedSeekBar;

	@BindView(R.id.brightness_seekbar_rl)
	public LinearLayout brightnessSeekbarRl;

	@BindView(R.id.saturated_seekbar_rl)
	public LinearLayout saturatedSeekbarRl;

	private int saturation;
	private int brightness;
	
	/**
	 * Reschedules itself every 1000 ms from the first playback frame until onPause removes message
	 * 0. For example, allTimeMs 125000 is shown as secToTime(125).
	 */
	Handler timeUpdateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			allTimeTv.setText(DateUtil.secToTime(allTimeMs / 1000));
			playTimeTv.setText(DateUtil.secToTime(playTimeMs / 1000));
			timeUpdateHandler.sendEmptyMessageDelayed(0, 1000);
			return false;
		}
	});

	@BindView(R.id.playback_seek_bar)
	public SeekBar playbackSeekBar;

	@BindView(R.id.playback_seek_bar_rl)
	public RelativeLayout playbackSeekBarRl;

	@BindView(R.id.video_controler_bottom)
	public LinearLayout bottomBarLl;
	@BindView(R.id.video_controler_top)
	public RelativeLayout topBarLl;

	@BindView(R.id.video_display_manager)
	public DisplayManagerView _displayManager;

	@BindView(R.id.video_top_quality_tv)
	public TextView qualityTv;

	@BindView(R.id.capture_btn)
	public ImageView captureBtn;
	
	@BindView(R.id.record_btn)
	public ImageView recordBtn;
	
	@BindView(R.id.talk_btn)
	public ImageView talkBtn;

	@BindView(R.id.mute_btn)
	public ImageView muteBtn;

	@BindView(R.id.v_flip_btn)
	public ImageView VFlipBtn;

	@BindView(R.id.h_flip_btn)
	public ImageView HFlipBtn;

	@BindView(R.id.mic_clip_img)
	public ImageView micClipImg;
	@BindView(R.id.talk_flag_rl)
	public RelativeLayout talkFlgRl;

	@BindView(R.id.brightness_btn)
	public ImageView brightnessBtn;

	@BindView(R.id.saturated_btn)
	public ImageView saturatedBtn;
	/**
	 * Here 0 shows the normal icon and 1 the pressed icon. onCmdResponseToUI sets 2 when the reply
	 * lacks the field, and the led/light handlers then leave the button as it is; a click turns 2
	 * into 1.
	 */
	private int ledStatus;
	private int lightStatus;
	/**
	 * Taken from micClipImg only in live mode. talkHandler sets its level to show the microphone
	 * level.
	 */
	private Drawable talkLevelDrawable;
	@BindView(R.id.led_btn)
	public ImageView ledBtn;
	@BindView(R.id.light_btn)
	public ImageView lightBtn;

	@BindView(R.id.video_loading)
	public AVLoadingIndicatorView loadingView;

	/**
	 * Copies the accumulated playbackBytes into the seek bar once a second, until onPause removes
	 * message 0.
	 */
	Handler progressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			playbackSeekBar.setProgress(playbackBytes);
			progressHandler.sendEmptyMessageDelayed(0, 1000);
			return false;
		}
	});

	/**
	 * Also handed to device.startTalk/stopTalk, so the device posts level messages here. what 0
	 * resets the talk UI, 1 shows the talking indicator, and MSG_LEVEL applies arg1 as the
	 * drawable level.
	 */
	Handler talkHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					talkBtn.setBackgroundResource(R.mipmap.video_tab_yy);
					talkFlgRl.setVisibility(View.GONE);
					talkLevelDrawable.setLevel(0);
					break;
				case 1:
					talkBtn.setBackgroundResource(R.mipmap.video_tab_yy_pressed);
					talkFlgRl.setVisibility(View.VISIBLE);
					break;
				case AudioRecorderHelper.MSG_LEVEL:
					Log.d(logTag,"" + msg.arg1);
					talkLevelDrawable.setLevel(msg.arg1);
					break;
			}
			return false;
		}
	});

	/**
	 * allTimeMs and playTimeMs come from FrameInfo and are divided by 1000 before formatting.
	 * recordElapsedMs is the running sum of onVideoRecordInfo values.
	 */
	private int allTimeMs;
	private int recordElapsedMs;
	private int playbackBytes;
	private int playTimeMs;
	private boolean recording;

	/**
	 * Hides the spinner once the first frame arrives. switchQuality also uses it to post the
	 * delayed openVideo.
	 */
	Handler loadingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			loadingView.hide();
			return false;
		}
	});

	/**
	 * Started by each onVideoRecordInfo and stopped by stopRecording's removeMessages(0).
	 */
	Handler recordTimeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			recordTimeTv.setText(DateUtil.secToTime(recordElapsedMs / 1000));
			recordTimeHandler.sendEmptyMessageDelayed(0, 1000);
			return false;
		}
	});

	private AlertDialog qualityDialog;
	private AlertDialog.Builder qualityDialogBuilder;

	/**
	 * Both replies arrive through onCmdResponseToUI, which is why onCreate calls registerCallbacks
	 * first.
	 */
	private void loadDeviceInfo() {
		device.getDevInfo();
		device.getVideoInfo();
	}

	/**
	 * Creates an empty DevVideoInfo if no reply has arrived yet; otherwise it updates the shared
	 * object so saturation is sent along unchanged.
	 */
	private void sendBrightness(int progress) {
		if (devVideoInfo == null) {
			devVideoInfo = new CmdData().new DevVideoInfo();
		}
		devVideoInfo.setBrightness(progress);
		devVideoInfo.setCmd(CmdData.CMD_SET_DEV_VIDEOINFO);
		device.setVideoInfo(devVideoInfo);
	}

	private void sendSaturation(int progress) {
		if (devVideoInfo == null) {
			devVideoInfo = new CmdData().new DevVideoInfo();
		}
		devVideoInfo.setSaturation(progress);
		devVideoInfo.setCmd(CmdData.CMD_SET_DEV_VIDEOINFO);
		device.setVideoInfo(devVideoInfo);
	}

	/**
	 * In playback the bars are hidden and the seek bar only shows progress, because its listener
	 * methods are empty. In live mode every control is wired. Both paths end by attaching the
	 * display manager to the device.
	 */
	private void setupControls() {
		if (isPlayback) {

			// play back seek bar
			playbackSeekBarRl.setVisibility(View.VISIBLE);
			bottomBarLl.setVisibility(View.GONE);
			topBarLl.setVisibility(View.GONE);
			playbackSeekBar.setMax(playbackSize);
			playbackSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});
		} else {

			// quality
			if (quality == 1) {
				qualityTv.setText(R.string.global_resolution_hd_unit);
			} else if (quality == 2) {
				qualityTv.setText(R.string.global_resolution_bd_unit);
			} else {
				qualityTv.setText(R.string.global_resolution_vga_unit);
			}

			talkLevelDrawable = micClipImg.getDrawable();
			playbackSeekBarRl.setVisibility(View.GONE);
			bottomBarLl.setVisibility(View.VISIBLE);
			topBarLl.setVisibility(View.VISIBLE);

			qualityTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQualityDialog();
				}
			});

			captureBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					capturePhoto();
				}
			});

			muteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMute();
				}
			});

			VFlipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flip(0);
				}
			});

			HFlipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flip(1);
				}
			});

			recordBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRecord();
				}
			});

			// Updates the icon right away through ledHandler, without waiting for any device
			// reply.
			ledBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ledStatus == 1) {
						ledStatus = 0;
					} else {
						ledStatus = 1;
					}
					device.setLed(ledStatus);
					ledHandler.sendEmptyMessage(0);
				}
			});

			lightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lightStatus == 1) {
						lightStatus = 0;
					} else {
						lightStatus = 1;
					}
					device.setLight(lightStatus);
					lightHandler.sendEmptyMessage(0);
				}
			});
			brightnessSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							sendBrightness(seekBar.getProgress());
						}
					});
			saturatedSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							sendSaturation(seekBar.getProgress());
						}
					});
			// Opening one adjustment panel always closes the other, so at most one seek bar panel
			// is visible.
			brightnessBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saturatedSeekbarRl.setVisibility(View.GONE);
					saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
					if (brightnessSeekbarRl.getVisibility() == View.GONE) {
						brightnessSeekbarRl.setVisibility(View.VISIBLE);
						brightnessBtn.setImageResource(R.mipmap.video_icon_brightness_pressed);
					} else {
						brightnessSeekbarRl.setVisibility(View.GONE);
						brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
					}
				}
			});
			saturatedBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brightnessSeekbarRl.setVisibility(View.GONE);
					brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
					if (saturatedSeekbarRl.getVisibility() == View.GONE) {
						saturatedSeekbarRl.setVisibility(View.VISIBLE);
						saturatedBtn.setImageResource(R.mipmap.video_icon_compared_pressed);
					} else {
						saturatedSeekbarRl.setVisibility(View.GONE);
						saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
					}
				}
			});
			// Press shows the indicator at once and starts talking after 1000 ms. Release removes
			// every pending message and the delayed start, so a press shorter than 1 s never calls
			// startTalk. Returning true consumes the touch, so no click fires.
			talkBtn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP){
						Log.d("test","cansal button ---> cancel");
						talkHandler.removeCallbacksAndMessages(null);
						talkHandler.sendEmptyMessage(0);
						device.stopTalk(talkHandler);
					}
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						Log.d("test","cansal button ---> down");
						talkHandler.sendEmptyMessage(1);
						talkHandler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										device.startTalk(talkHandler);
									}
								},1000
						);
						// Sets only device.isMute; the muted field and the mute button image are
						// left as they are.
						device.isMute = true;

					}
					return true;
				}
			});
		}

		_displayManager.setOnDisplayManagerViewListener(this);
		device.setDisplayView(_displayManager);
	}

	/**
	 * Closes the stream, shows the spinner and saves the choice under the device lid. It marks
	 * audio muted in both fields and the button, then reopens with the new quality after 1000 ms.
	 * The first new frame hides the spinner.
	 */
	private void switchQuality(final int newQuality) {
		quality = newQuality;
		if (quality == 1) {
			qualityTv.setText(R.string.global_resolution_hd_unit);
		} else if (quality == 2) {
			qualityTv.setText(R.string.global_resolution_bd_unit);
		} else {
			qualityTv.setText(R.string.global_resolution_vga_unit);
		}
		device.closeVideo();
		loadingView.show();
		// 记住用户选择的清晰度
		VideoQualityPrefs.setQuality(VideoActivity.this, device.getLid(), newQuality);
		muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
		device.isMute = true;
		muted = true;
		loadingHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						device.openVideo(newQuality);
					}
				},1000
		);
	}

	private void toggleRecord() {
		if (recording) {
			stopRecording();
			UiUtil.showToast(this, getString(R.string.hw_device_record_video_finish));
		} else {
			startRecording();
		}
	}

	private void flip(int type) {
		device.flip(type);
	}

	/**
	 * The file is named from the device lid under the video directory. The on-screen timer starts
	 * at 0 and advances only as onVideoRecordInfo reports.
	 */
	private void startRecording() {
		String fileDir = MediaFiles.getVideoDir(this).toString();
		String fileName = MediaFiles.createVideoName(device.getLid());
		device.startRecord(fileDir, fileName);
		recordBtn.setBackgroundResource(R.mipmap.video_tab_video_pressed);
		recording = true;
		recordFlagLl.setVisibility(View.VISIBLE);
		recordTimeTv.setText(DateUtil.secToTime(0));
	}

	/**
	 * onPause calls this in live mode even when no recording is running. Resetting recordElapsedMs
	 * makes the next recording count from 0.
	 */
	private void stopRecording() {
		device.stopRecord();
		recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
		recording = false;
		recordElapsedMs = 0;
		recordTimeHandler.removeMessages(0);
		recordFlagLl.setVisibility(View.GONE);
	}

	@BindView(R.id.record_time_tv)
	public TextView recordTimeTv;
	@BindView(R.id.record_flag_ll)
	public LinearLayout recordFlagLl;
	/**
	 * A lightStatus of 2 makes this a no-op, so the button keeps its layout visibility.
	 */
	Handler lightHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (lightStatus != 2) {
				lightBtn.setVisibility(View.VISIBLE);
				if (lightStatus == 0) {
					lightBtn.setImageResource(R.mipmap.video_icon_light);
				}
				if (lightStatus == 1) {
					lightBtn.setImageResource(R.mipmap.video_icon_light_pressed);
				}
			}
			return false;
		}
	});

	Handler ledHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (ledStatus != 2) {
				ledBtn.setVisibility(View.VISIBLE);
				if (ledStatus == 0) {
					ledBtn.setImageResource(R.mipmap.video_icon_led);
				}
				if (ledStatus == 1) {
					ledBtn.setImageResource(R.mipmap.video_icon_led_pressed);
				}
			}
			return false;
		}
	});

	/**
	 * Built once in onCreate, after the device is known, because it shows the lid. Picking the
	 * quality already in use only dismisses the dialog.
	 */
	private void initQualityDialog() {
		qualityDialogBuilder = new AlertDialog.Builder(this);
		View contentView = View.inflate(this, R.layout.dialog_video_quality, null);
		TextView devNameTv = (TextView) contentView.findViewById(R.id.name_tv);
		TextView hdBtn = (TextView) contentView.findViewById(R.id.hd_btn);
		TextView sdBtn = (TextView) contentView.findViewById(R.id.sd_btn);
		TextView vgaBtn = (TextView) contentView.findViewById(R.id.vga_btn);
		TextView cancelBtn = (TextView) contentView.findViewById(R.id.cancel_btn);
		devNameTv.setText(device.getLid());
		hdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quality != 1) {
					switchQuality(1);
				}
				qualityDialog.dismiss();
			}
		});
		sdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quality != 2) {
					switchQuality(2);
				}
				qualityDialog.dismiss();
			}
		});
		vgaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quality != 3) {
					switchQuality(3);
				}
				qualityDialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qualityDialog.dismiss();
			}
		});
		qualityDialogBuilder.setView(contentView);
		qualityDialog = qualityDialogBuilder.create();
	}

	private void showQualityDialog() {
		qualityDialog.show();
	}

	/**
	 * Both callback singletons now point at this activity, so replies for the device reach
	 * onVideoFrameInfo, onVideoRecordInfo and onCmdResponseToUI.
	 */
	private void registerCallbacks() {
		InterfaceManagerFrameCallback.getInstance().setFrameCallback(this);
		InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
	}

	/**
	 * openAudio(1) turns sound on and openAudio(0) turns it off. device.isMute, muted and the
	 * button image are flipped together.
	 */
	private void toggleMute() {
		if (muted) {
			muteBtn.setBackgroundResource(R.mipmap.video_tab_jy);
			device.openAudio(1);
			device.isMute = false;
			muted = false;
		} else {
			muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
			device.openAudio(0);
			device.isMute = true;
			muted = true;
		}
	}

	/**
	 * A toast appears only when capturePreset returns true. The final argument is false here and
	 * true for the thumbnail.
	 */
	private void capturePhoto() {
		File dir = MediaFiles.getPhotoDir(this);
		String fileName = MediaFiles.createPhotoName(this.device.getLid());
		boolean captrue = device.capturePreset(this, dir.getPath(), fileName, false);
		if (captrue) {
			UiUtil.showToast(this,getString(R.string.hw_device_record_cut_out_screen_succeed));
		}
	}

	/**
	 * The thumbnail is named only by the device lid, so every pause writes the same file name in
	 * the thumbnail directory.
	 */
	private void captureSnapshot() {
		File dir = MediaFiles.getThumbnailDir(this);
		String fileName = this.device.getLid() + ".jpg";
		device.capturePreset(this, dir.getPath(), fileName, true);
	}

	/**
	 * Window features must be requested before setContentView. Quality is read before
	 * setupControls so the label shows the saved value. A missing "position" extra selects device
	 * 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_video);
		super.onCreate(savedInstanceState);

		ActivityStack.getInstance().push(this);

		Intent intent = getIntent();
		sdFilePath = intent.getStringExtra("sdfile");
		playbackSize = intent.getIntExtra("size", 0);
		int position = intent.getIntExtra("position", 0);
		device = DeviceManger.deviceList.get(position);

		// 获取当前设备上次保存的清晰度
		quality = VideoQualityPrefs.getQuality(this, device.getLid());

		// Only a non-null "sdfile" extra selects playback; an empty string still counts as
		// playback.
		isPlayback = sdFilePath != null;

		setupControls();
		registerCallbacks();
		initQualityDialog();
		loadDeviceInfo();
	}

	/**
	 * The snapshot is taken in both modes. Live mode closes video, stops talk and recording, and
	 * resets the mute UI. Playback stops both timers and sends command 5 for the same file.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// 截屏
		captureSnapshot();
		if (!isPlayback) {
			device.closeVideo();
			device.stopTalk(talkHandler);
			// The stream reopens muted on resume, so the button shows muted too.
			muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
			muted = true;
			stopRecording();
		} else {
			progressHandler.removeMessages(0);
			timeUpdateHandler.removeMessages(0);
			device.playbackFile(5, 0, sdFilePath);
		}
	}

	/**
	 * The spinner is not shown for live mode here, so onVideoFrameInfo starts no timers in that
	 * path.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!isPlayback) {
			device.openVideo(quality);
		} else {
			// Playback resumes with playbackCmd, which is always 1 in this class. The loading view
			// is shown again so that the first frame restarts the timers onPause removed.
			loadingView.show();
			device.playbackFile(playbackCmd, 0, sdFilePath);
		}
	}

	/**
	 * A visible spinner marks a stream just (re)started: the frame requests the hide and, in
	 * playback, records the total time and starts both timers. Sizes accumulate, so frames of 4000
	 * and 6000 bytes put the seek bar at 10000.
	 */
	@Override
	public void onVideoFrameInfo(FrameInfo info) {
		if (loadingView.isShown()) {
			loadingHandler.sendEmptyMessage(0);

			// 视频开始传输时启动计时
			if (isPlayback) {
				allTimeMs = info.getAllTime();
				timeUpdateHandler.sendEmptyMessage(0);
				progressHandler.sendEmptyMessage(0);
			}
		}

		if (isPlayback) {
			playbackBytes += info.getSize();
			playTimeMs = info.getTime();

		}
	}

	/**
	 * Values are summed, so two reports of 500 give 1000 ms and the label shows secToTime(1).
	 */
	@Override
	public void onVideoRecordInfo(int value) {
		recordElapsedMs += value;
		recordTimeHandler.sendEmptyMessage(0);
	}

	@Override
	public void onSelectionChanged(DisplayView currentView, DisplayView oldView) {

	}

	@Override
	public void onSwipeOnDisplay(DisplayView display, int index) {

	}

	/**
	 * Only in landscape live mode does a tap toggle both bars. Hiding them also closes the
	 * saturation panel, but not the brightness panel.
	 */
	@Override
	public void onTouchStart() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!isPlayback) {
				if (bottomBarLl.getVisibility() == View.GONE) {
					bottomBarLl.setVisibility(View.VISIBLE);
					topBarLl.setVisibility(View.VISIBLE);
				} else {
					bottomBarLl.setVisibility(View.GONE);
					topBarLl.setVisibility(View.GONE);
					resetSaturationPanel();
				}
			}
		}
	}

	private void resetSaturationPanel() {
		saturatedSeekbarRl.setVisibility(View.GONE);
		saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
	}

	/**
	 * Portrait always shows the bars and landscape hides them, in live mode only. The saturation
	 * panel is closed either way.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!isPlayback) {
			resetSaturationPanel();
			int visibility;
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}
			bottomBarLl.setVisibility(visibility);
			topBarLl.setVisibility(visibility);
		}
	}

	/**
	 * Replies are recognized by substring match on the raw JSON, so one string could satisfy both
	 * checks.
	 */
	@Override
	public void onCmdResponseToUI(String type, String cmd) {
		if (cmd.contains(CmdData.CMD_GETDEVINFO)) {
			Gson gson = new Gson();
			CmdData.Response respon = gson.fromJson(cmd, CmdData.Response.class);
			if (respon.getLedstatus() != null) {
				ledStatus = Integer.valueOf(respon.getLedstatus());
			} else {
				ledStatus = 2;
			}
			ledHandler.sendEmptyMessage(0);

			if (respon.getLightstatus() != null) {
				lightStatus = Integer.valueOf(respon.getLightstatus());
			} else {
				lightStatus = 2;
			}
			lightHandler.sendEmptyMessage(0);

		}

		if (cmd.contains(CmdData.CMD_GET_DEV_VIDEOINFO)) {
			Gson gson = new Gson();
			devVideoInfo = gson.fromJson(cmd, CmdData.DevVideoInfo.class);
			if (devVideoInfo != null) {
				saturation = devVideoInfo.getSaturation();
				brightness = devVideoInfo.getBrightness();
				// Saturation is given a fixed max of 63 here, while the brightness seek bar keeps
				// the max from its layout.
				saturatedSeekBar.setMax(63);
				saturatedSeekBar.setProgress(saturation);
				brightnessSeekBar.setProgress(brightness);
			}
		}

	}
}
