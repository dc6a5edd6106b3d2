/*
 * Lists the video files stored on a remote device's card, fetched page by page through the Device
 * API, and lets the user play, download or delete each one. Selecting a device, whether from the
 * bubble popup, by pull-to-refresh or on view creation, clears the list, requests page 1 and
 * schedules a 5-second time-out message. Replies arrive in onCmdResponseToUI, which appends the
 * page, cancels the time-out and posts message 1 so the handler refreshes the adapter and the
 * label. Scrolling while idle to the end of the loaded rows asks for the next page while
 * totalCount exceeds the loaded count. The fragment registers itself as the download-state and
 * settings callback on view creation and on each resume.
 */
package com.view.ppcs.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.xujiaji.happybubble.BubbleDialog;
import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.IDownloadState;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDownloadStateCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.support.DownloadHelper;
import com.view.ppcs.support.MediaFiles;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.view.ppcs.widget.VideoDeviceListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements IDownloadState {

    private View rootView;
    private ListView listView;
    VideoDeviceListAdapter adapter;
    List<VideoFile> videoFiles = new ArrayList<>();
    BubbleDialog popupMenu;
    private TextView deviceLabel;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Index in DeviceManger.deviceList of the last selected device; pull-to-refresh selects it
     * again.
     */
    private int deviceIndex;
    private Device selectedDevice;
    /**
     * Total number of files the device reports across all pages, taken from the latest reply.
     */
    private int totalCount;
    /**
     * 1-based page requested from the device; reset to 1 on each selection.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    /**
     * List size after the last handled page; the scroll listener compares it with lastVisibleEnd
     * to detect the end of the list.
     */
    private int loadedCount = 0;
    /**
     * One past the last visible row, e.g. first row 10 plus 10 visible rows gives 20.
     */
    private int lastVisibleEnd;
    /**
     * Set to the same value as deviceIndex and passed to VideoActivity as "position".
     */
    private int selectedIndex;

    /**
     * what 0 is the time-out, which shows the failure text; what 1 means a page has been appended
     * to videoFiles and the list and label should be updated.
     */
    Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Log.d("rimo..", "videoList:" + videoFiles.size());
            // The "name(lid)" label is built from selectedDevice, so every message is handled
            // after a device has been selected.
            String deviceName = selectedDevice.getName() + "(" + selectedDevice.getLid() + ")";
            switch (msg.what) {
                case 0:
                    deviceLabel.setText(String.format(getString(R.string.file_device_fail), deviceName));
                    swipeRefresh.setRefreshing(false);
                    UiUtil.dismissProgress();
                    break;

                case 1:
                    UiUtil.dismissProgress();
                    swipeRefresh.setRefreshing(false);
                    adapter.setData(videoFiles);
                    deviceLabel.setText(deviceName);
                    // Recorded here so the scroll listener can tell when the user has reached the
                    // last loaded row.
                    loadedCount = videoFiles.size();
                    // With no files on the card, the plain device label is replaced by the no-file
                    // text.
                    if (totalCount == 0) {
                        deviceLabel.setText(String.format(getString(R.string.file_device_nofile), deviceName));
                    }
                    break;
            }

            return false;
        }

    });

    private int selectedPosition;

    private void initDeviceSelector() {
        ImageView rightView = rootView.findViewById(R.id.right_image);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView deviceList = dialogView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter adapter = new DeviceSelAdapter(getActivity());
        deviceList.setAdapter(adapter);
        adapter.setData(DeviceManger.deviceList, false);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Device device = DeviceManger.deviceList.get(position);
                CmdData.Response response = device.getCmdResponse();
                // A state of 0 in the last command response is taken to mean online. Offline
                // devices cannot be selected, and the selected device stays.
                if (response != null && response.getState() == 0) {
                    // Selecting a device closes the popup inside selectDevice.
                    selectDevice(position);
                } else {
                    showTip(getActivity(), getString(R.string.device_offline_tip));
                }
            }
        });
        popupMenu = new BubbleDialog(getActivity()).addContentView(dialogView)
                .setClickedView(rightView).setPosition(BubbleDialog.Position.BOTTOM).calBar(true);
        // The popup is also opened by the title bar's right button set up in initViews.
        rightView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    /**
     * Resets the list and page, shows a progress dialog and requests page 1. Then, even when the
     * looked-up device is null, a message 0 is posted after 5000 ms; unless a list reply removes
     * it first, the failure text is shown and the spinners stop.
     */
    private void selectDevice(int position) {
        selectedDevice = DeviceManger.deviceList.get(position);
        if (selectedDevice != null) {
            deviceIndex = position;
            videoFiles.clear();
            adapter.setData(videoFiles);
            pageNumber = 1;
            deviceLabel.setText(selectedDevice.getName() + "(" + selectedDevice.getLid() + ")");
            UiUtil.showProgress(getActivity(), getString(R.string.wait));
            // The reply arrives asynchronously through onCmdResponseToUI.
            selectedDevice.getDevVideoList(pageNumber, pageSize);
            selectedIndex = position;
            popupMenu.dismiss();
        }
        //5秒
        handler.sendEmptyMessageDelayed(0, 5000);
    }

    private void registerCallbacks() {
        // Both singletons then deliver to this fragment. onResume registers again, so the fragment
        // becomes the receiver again after another screen has been in front.
        InterfaceManagerDownloadStateCallback.getInstance().setDownloadStateCallback(this);
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
    }

    private void initViews(View view) {
        setTitle(getString(R.string.tabbar_videos), rootView);
        initTitleBar(rootView);
        setRightButton(rootView, R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        }, getResources().getColor(R.color.title_blue));

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.title_blue),
                getResources().getColor(R.color.translucent_black));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If nothing is selected, a refresh falls back to the last selected device index;
                // with no device at all it only ends the spinner.
                if (selectedDevice == null && !DeviceManger.deviceList.isEmpty()) {
                    selectedDevice = DeviceManger.deviceList.get(deviceIndex);
                }
                if (selectedDevice != null) {
                    selectDevice(deviceIndex);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        deviceLabel = view.findViewById(R.id.device_tv);
        listView = view.findViewById(R.id.video_lv);
        adapter = new VideoDeviceListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own state text and progress bar are handed on so a download started
                // from the menu can report progress in that row.
                TextView stateView = view.findViewById(R.id.state_tv);
                ProgressBar progressBar = view.findViewById(R.id.state_progress);
                selectedPosition = position;
                showVideoMenu(stateView, progressBar);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("rimo..", "onLongClick");
                TextView stateView = view.findViewById(R.id.state_tv);
                ProgressBar progressBar = view.findViewById(R.id.state_progress);
                selectedPosition = position;
                showVideoMenu(stateView, progressBar);
                // Returning true consumes the long press, so the normal item click does not also
                // open the menu.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleEnd = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example with pageSize 20 and totalCount 45: after page 1 loadedCount is 20, and
                // stopping with rows up to 20 visible requests page 2. After page 3 loadedCount
                // reaches 45, so no further requests are sent.
                if (lastVisibleEnd == loadedCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && totalCount > videoFiles.size()) {
                    Log.d("rimo..onScroll", "SCROLL_STATE_IDLE=" + scrollState);
                    pageNumber++;
                    selectedDevice.getDevVideoList(pageNumber, pageSize);
                }
            }
        });
    }


    private void showVideoMenu(final TextView stateView, final ProgressBar progressBar) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        final View dialogView = View.inflate(getActivity(), R.layout.dialog_file_menu, null);
        TextView nameTv = dialogView.findViewById(R.id.name_tv);
        TextView playBtn = dialogView.findViewById(R.id.play_btn);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        TextView deleteBtn = dialogView.findViewById(R.id.delete_btn);
        TextView downloadBtn = dialogView.findViewById(R.id.download_btn);

        // The file is captured when the dialog opens, so the buttons act on it even if
        // selectedPosition changes later.
        final VideoFile videoFile = videoFiles.get(selectedPosition);
        nameTv.setText(videoFile.getName());
        // State 1 is treated as downloading, so the same button then offers to cancel.
        if (videoFile.getState() == 1) {
            downloadBtn.setText(R.string.liveview_cancel_download);
        }
        dialog.setView(dialogView);
        final AlertDialog dialogs = dialog.create();
        dialogs.show();

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                int size = videoFile.getSize();
                String video = videoFile.getPath();
                FileStateDB stateDB = new FileStateDB(getActivity());
                // A state of -1000 in FileStateDB marks a downloaded file. Its local copy is named
                // "<lid>-<name>" in the video directory and is played directly when present.
                int videoState = stateDB.getFileState(videoFile.getName());
                if (videoState == -1000) {//已下载的
                    File file = new File(MediaFiles.getVideoDir(getActivity()).getAbsolutePath(),
                            selectedDevice.getLid() + "-" + videoFile.getName());
                    if (file.exists()) {
                        AppApplication.appRunning = true;
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        viewIntent.addCategory("android.intent.category.DEFAULT");
                        viewIntent.setDataAndType(Uri.fromFile(file), "video/*");
                        startActivity(viewIntent);
                        dialogs.dismiss();
                        return;
                    } else {
                        // The record said downloaded but the file is gone, so the state is set to
                        // -1 and the video is streamed through VideoActivity instead.
                        stateDB.updateFileState(videoFile.getName(), -1);//下载状态
                        intent = new Intent(getActivity(), VideoActivity.class);
                    }
                } else {
                    intent = new Intent(getActivity(), VideoActivity.class);
                }

                // VideoActivity receives the card path, the device index and the file size.
                intent.putExtra("sdfile", video);
                intent.putExtra("position", selectedIndex);
                intent.putExtra("size", size);
                startActivity(intent);
                dialogs.dismiss();
            }
        });
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is reset to 0 before any download action.
                videoFile.setPos(0);
                if (videoFile.getState() == 1) {//下载中，取消
                    DownloadHelper.getInstance().stopDownload();
                } else {
                    Log.d("rimo..download", "state:" + videoFile.getState());
                    if (videoFile.getState() == -1000) {//已下载的
                        File file = new File(MediaFiles.getVideoDir(getActivity()).getAbsolutePath(),
                                selectedDevice.getLid() + "-" + videoFile.getName());
                        Log.d("rimo..download", "file:" + file.getAbsolutePath());
                        // A downloaded file whose local copy still exists is not queued again; the
                        // dialog just closes.
                        if (!file.exists()) {
                            DownloadHelper.getInstance().enqueue(selectedDevice, videoFile, stateView, progressBar);
                        }
                    } else {
                        DownloadHelper.getInstance().enqueue(selectedDevice, videoFile, stateView, progressBar);
                    }
                }
                dialogs.dismiss();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<VideoFile> list = new ArrayList<>();
                list.add(videoFile);
                // confirmDelete takes a list, so the single file is wrapped in a one-item list
                // along with its row position.
                confirmDelete(list, selectedPosition);
                dialogs.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogs.dismiss();
            }
        });

    }

    private void confirmDelete(final List<VideoFile> list, final int pos) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(list.get(0).getName());
        builder.setMessage(R.string.photos_delete_one_tip);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is sent and the row is removed locally at once; the delete
                // reply is ignored in onCmdResponseToUI.
                selectedDevice.deleteFile(list);
                videoFiles.remove(pos);
                adapter.setData(videoFiles);
                // The shown dialog closes on its own when a button is pressed.
                builder.create().dismiss();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, null);
        builder.create();
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that still has a parent cannot be added to a new container, so the cached
        // rootView is detached before it is returned again.
        if (rootView != null) {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_video_device, null);
            initViews(rootView);
        }
        initDeviceSelector();
        // Before the request: a reply that comes before onResume would find no listener.
        registerCallbacks();

        // Runs on every onCreateView, so each new view starts a fresh list request.
        selectFirstOnlineDevice();
        return rootView;
    }

    private void selectFirstOnlineDevice() {
        Log.d("rimo..getFirstVideoFile", "deviceList:" + DeviceManger.deviceList.size());
        // With no devices, only the label changes; no request is sent and no time-out is
        // scheduled.
        if (DeviceManger.deviceList.size() == 0) {
            deviceLabel.setText(R.string.file_device_nodevice);
            return;
        }
        boolean isFindOnlineDevice = false;
        deviceIndex = 0;
        loadedCount = 0;
        for (int i = 0; i < DeviceManger.deviceList.size(); i++) {
            Device device = DeviceManger.deviceList.get(i);
            CmdData.Response response = device.getCmdResponse();
            if (response != null && response.getState() == 0) {//检测是否在线，在线才取列表
                isFindOnlineDevice = true;
                selectDevice(i);
                break;
            } else {
                isFindOnlineDevice = false;
            }
        }
        // With no online device, device 0 is still selected, so a request goes out and the
        // time-out is scheduled anyway.
        if (!isFindOnlineDevice) {
            videoFiles.clear();
            adapter.setData(videoFiles);
            selectDevice(0);
        }
    }

    @Override
    public void onResume() {
        registerCallbacks();
        AppApplication.appRunning = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only the last tapped row is checked: if it is downloading when the fragment pauses,
        // every download is cancelled.
        if (videoFiles.size() > 0 && selectedPosition < videoFiles.size()) {
            int state = videoFiles.get(selectedPosition).getState();
            if (state == 1) {
                DownloadHelper.getInstance().cancelAll();
            }
        }
        super.onPause();
    }

    @Override
    public void onDownloadState(String devId, int state, int value, int errcode) {
    }

    @Override
    public void onCmdResponseToUI(String info, String cmdUI) {
        // Playback, download and delete replies are ignored. Any other reply that carries a value
        // list is a page of the video list; one without (another command's reply, or a refused
        // request) is left to the time-out.
        if (cmdUI.contains(CmdData.CMD_PLAYBACK_FILE)) {
            return;
        }
        if (cmdUI.contains(CmdData.CMD_DOWNLOAD_FILE)) {
            return;
        }
        if (cmdUI.contains(CmdData.CMD_DELETE_FILE)) {
            return;
        }
        Gson gson = new Gson();
        // The reply JSON is parsed as a video list page; a null value list means the reply was not
        // such a page.
        CmdData.DevTFVideoList ppsCmdDevTFVideoList = gson.fromJson(cmdUI, CmdData.DevTFVideoList.class);
        if (ppsCmdDevTFVideoList != null && ppsCmdDevTFVideoList.getValue() != null) {
            // Clears the pending time-out, and any other queued message, before the page is
            // handled.
            handler.removeCallbacksAndMessages(null);
            totalCount = ppsCmdDevTFVideoList.getAllCount();
            // Pages accumulate here; selectDevice clears the list when a new selection starts.
            videoFiles.addAll(ppsCmdDevTFVideoList.getValue());
            handler.sendEmptyMessage(1);
        }
    }
}
