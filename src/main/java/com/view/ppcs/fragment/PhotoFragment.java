/*
 * Shows the photos and recorded videos saved on the phone as a swipeable full-size pager with a
 * horizontal thumbnail strip below it, filtered by a device chosen from a bubble popup.
 * reloadFiles rebuilds the shared files list from the photo and video directories, sorts it newest
 * first and hands it to both adapters. currentIndex tracks the shown item and is moved by swipes,
 * thumbnail taps and deletions. A long press opens a menu to delete or share the current file, and
 * tapping a non-jpg page opens it in an external video player. The root view is inflated once and
 * reused, while the device popup is rebuilt on every onCreateView.
 */
package com.view.ppcs.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xujiaji.happybubble.BubbleDialog;
import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.support.MediaFiles;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.view.ppcs.widget.PhotoListAdapter;
import com.view.ppcs.widget.gallery.ImageAdapter;
import com.view.ppcs.widget.gallery.PhotoViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoFragment extends BaseFragment implements View.OnClickListener, PhotoListAdapter.OnRecyclerViewListener {
    private String TAG = "rimo..PhotoFragment";
    private ImageAdapter imageAdapter;
    private PhotoViewPager viewPager;
    private TextView fileNameView;
    /**
     * Position in files of the item on screen; reloadFiles clamps it to the last index whenever
     * the list shrinks.
     */
    private int currentIndex;
    /**
     * Replaced with a new list on every reload; the pager, the strip and the menu actions all
     * index into it with currentIndex.
     */
    private List<File> files;
    private AlertDialog menuDialog;
    private AlertDialog.Builder menuBuilder;
    private View rootView;
    private PhotoListAdapter photoListAdapter;
    private RecyclerView recyclerView;
    private BubbleDialog filterPopup;
    private TextView noFileView;
    /**
     * null means all devices; otherwise only files whose absolute path contains this device's lid
     * are listed.
     */
    private Device selectedDevice;

    public void onClick(View v) {
        v.getId();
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
            rootView = inflater.inflate(R.layout.fragment_file, null);
            initViews();
            initPager();
            initMenu();
        }
        // Runs on every onCreateView, so the popup's device list is rebuilt from
        // DeviceManger.deviceList each time the view is created.
        initDevicePopup();
        return rootView;
    }

    private void initPager() {
        imageAdapter = new ImageAdapter(getActivity(), new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // menuDialog is created in initMenu, which onCreateView calls after initPager, so
                // it exists by the time a long press fires; returning false leaves the event
                // unconsumed.
                menuDialog.show();
                return false;
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                // The clicked page carries its index into files as its tag.
                currentIndex = (int) view.getTag();
                File file = files.get(currentIndex);
                // Any name not ending in "jpg" is treated as a video and handed to an external
                // viewer; jpg pages do nothing on tap.
                if (!file.getName().endsWith("jpg")) {
                    // onResume sets this flag back to false when the fragment returns to the
                    // foreground.
                    AppApplication.appRunning = true;
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setDataAndType(Uri.fromFile(file), "video/*");
                    startActivity(intent);
                }
            }
        });
        viewPager.setAdapter(imageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentIndex = position;
                // Keeps the file name label in step with swipes.
                setFileName(files.get(currentIndex).getName());
            }
        });
    }

    private void showPage(int index) {
        // false jumps straight to the page with no scroll animation.
        viewPager.setCurrentItem(index, false);
    }

    public void onItemClick(int position) {
        Log.d(TAG, "onItemClick:" + position);
        showPage(position);
        // The label is set here as well, since the pager reports onPageSelected only when the page
        // actually changes.
        setFileName(files.get(position).getName());
    }

    public boolean onItemLongClick(int position) {
        Log.d(TAG, "onItemLongClick:" + position);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void initViews() {
        viewPager = rootView.findViewById(R.id.view_pager_photo);
        fileNameView = rootView.findViewById(R.id.filename_tv);
        noFileView = rootView.findViewById(R.id.no_file_tv);
        viewPager.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        // Lays the thumbnail strip out in a single horizontal row.
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);

        photoListAdapter = new PhotoListAdapter(getActivity());
        photoListAdapter.setOnRecyclerViewListener(this);
        recyclerView = rootView.findViewById(R.id.rey_view);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(photoListAdapter);

        setTitle(getString(R.string.tabbar_photos), rootView);
        initTitleBar(rootView);
        setRightButton(rootView, R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // filterPopup is built in initDevicePopup, which onCreateView calls after
                // initViews, so it exists before this button can be tapped.
                filterPopup.show();
            }
        }, getResources().getColor(R.color.title_blue));
    }

    private void deleteFile(File file) {
        // Moves the index before the list is rebuilt. With 5 files, deleting index 4 or index 2
        // leaves index 3 or 1, one step back. Deleting index 0 keeps 0, which then shows the file
        // that came after it. With one file, the index stays 0 and the label is cleared.
        if (currentIndex == 0 && files.size() == 1) {
            Log.d(TAG, "只剩一张：" + currentIndex);
            currentIndex = 0;
            fileNameView.setText("");
        } else {
            if (currentIndex + 1 == files.size()) {
                Log.d(TAG, "最后一张:" + currentIndex);
                currentIndex--;
            } else if (currentIndex + 1 < files.size() && currentIndex > 0) {
                Log.d(TAG, "中间:" + currentIndex);
                currentIndex--;
            } else if (currentIndex == 0) {
                Log.d(TAG, "第一张:" + currentIndex);
            }
        }
        FileStateDB stateDB = new FileStateDB(getActivity());
        // The state record is keyed by the camera's file name: the part after "<lid>-". For
        // "LID-clip.mp4" the key is "clip.mp4".
        stateDB.removeFile(file.getName().substring(file.getName().indexOf("-") + 1));
        // The list is rebuilt from disk afterwards rather than edited in place, so it matches
        // whatever the directories then hold.
        file.delete();
        reloadFiles();
    }

    private void setFileName(String name) {
        fileNameView.setText(name);
    }

    private void shareFile(File file) {
        AppApplication.appRunning = true;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // Only names ending in ".mp4" are shared as video; every other file is shared as a JPEG.
        shareIntent.setType(file.getName().endsWith(".mp4") ? "video/*" : "image/jpeg");//此处可发送多种文件
        // The chooser makes the user pick the receiving app every time.
        getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.global_share)));
    }

    private void initMenu() {
        menuBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_photo_menu, null);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        TextView deleteBtn = dialogView.findViewById(R.id.delete_btn);
        TextView shareBtn = dialogView.findViewById(R.id.share_btn);
        // Delete and share both act on files.get(currentIndex), the item that was shown when the
        // menu opened.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除文件
                deleteFile(files.get(currentIndex));
                menuDialog.dismiss();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(files.get(currentIndex));
                menuDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });
        menuBuilder.setView(dialogView);
        // Built once and shown again on each long press.
        menuDialog = menuBuilder.create();
    }

    /**
     * Orders files newest first by lastModified. For times 100 and 200, compare returns 1, so the
     * file at 200 sorts ahead; equal times return 0.
     */
    class FileTimeComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return compareByModified(a, b);
        }

        // newest first
        public int compareByModified(File a, File b) {
            if (a.lastModified() < b.lastModified()) {
                return 1;
            } else if (a.lastModified() > b.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onResume() {
        // Cleared when coming back from the external viewer or the share chooser.
        AppApplication.appRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onResume runs on the UI thread, so this Runnable executes immediately. The
                // filter is reset to all devices and the list is reloaded before the page restore
                // below.
                selectedDevice = null;
                reloadFiles();
            }
        });
        // Runs after the reload, so currentIndex has already been clamped to the new list.
        viewPager.setCurrentItem(currentIndex, false);
        super.onResume();
    }

    private void reloadFiles() {
        // Photos are collected first, then videos, but the sort below decides the final order.
        File photoFile = MediaFiles.getPhotoDir(getActivity());
        files = new ArrayList<>();
        if (photoFile.exists()) {
            File[] pictures = photoFile.listFiles();
            for (File photo : pictures) {
                String filePath = photo.getAbsolutePath();
                Log.d(TAG, "getFile:" + filePath);
                if (selectedDevice == null) {//所有
                    files.add(photo);
                } else if (filePath.contains(selectedDevice.getLid())) {
                    files.add(photo);
                }
            }
        }

        File videoFile = MediaFiles.getVideoDir(getActivity());
        if (videoFile.exists()) {
            File[] videos = videoFile.listFiles();
            for (File video : videos) {
                String filePath = video.getAbsolutePath();
                // Paths containing "thumbnail" are skipped, so thumbnail files in the video
                // directory never appear in the list.
                if (!filePath.contains("thumbnail")) {
                    Log.d(TAG, "getFile:" + filePath);
                    if (selectedDevice == null) {//所有
                        files.add(video);
                    } else if (filePath.contains(selectedDevice.getLid())) {
                        files.add(video);
                    }
                }
            }
        }

        if (files.size() > 0) {
            Collections.sort(files, new FileTimeComparator());
            noFileView.setVisibility(View.GONE);
            // Example: if currentIndex is 7 and 5 files remain after a delete or a filter change,
            // it becomes 4.
            if (currentIndex >= files.size()) {
                currentIndex = files.size() - 1;
            }
            restorePage();
            setFileName(files.get(currentIndex).getName());
        } else {
            // The per-device "no files" message is shown in the filename label, so noFileView
            // stays hidden; for all devices noFileView is shown.
            if (selectedDevice == null) {
                noFileView.setVisibility(View.VISIBLE);
                fileNameView.setText("");
            } else {
                noFileView.setVisibility(View.GONE);
                String device = selectedDevice.getName() + "(" + selectedDevice.getLid() + ")";
                fileNameView.setText(String.format(getString(R.string.global_nofile), device));
            }
        }
        // Both adapters are updated even when the list is empty, which clears the pager and the
        // strip.
        imageAdapter.setDate(files);
        photoListAdapter.setDate(files);
    }

    private void restorePage() {
        viewPager.setCurrentItem(currentIndex, false);
    }

    private void initDevicePopup() {
        ImageView rightView = rootView.findViewById(R.id.right_image);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView deviceList = dialogView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter adapter = new DeviceSelAdapter(getActivity());
        deviceList.setAdapter(adapter);
        // first entry stands for all devices
        final Device device = new Device();
        final List<Device> devices = new ArrayList<>();
        devices.add(device);
        devices.addAll(DeviceManger.deviceList);
        adapter.setData(devices, true);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    //所有
                    selectedDevice = null;
                } else {
                    // Positions from 1 onward match DeviceManger entries shifted by one because of
                    // the blank entry at 0.
                    selectedDevice = devices.get(position);
                }
                reloadFiles();
                filterPopup.dismiss();
            }
        });

        // The bubble opens below the title bar's right image, the same view whose button shows it.
        filterPopup = new BubbleDialog(getActivity()).addContentView(dialogView)
                .setClickedView(rightView).setPosition(BubbleDialog.Position.BOTTOM).calBar(true);
    }

}
