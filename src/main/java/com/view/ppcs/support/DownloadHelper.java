/*
 * Downloads video files from a remote device one at a time. enqueue queues a request. downloadNext
 * opens the output file and asks the device for the file. ReadThread reads the session and passes
 * the raw data to the device API, and chunks come back through onDownloadData, which this object
 * registered as the callback in its constructor. Chunks are written to the file, and progress,
 * completion or cancellation goes to a Handler that updates the row's views and starts the next
 * queued item. running is shared by all of these: enqueue sets it, downloadNext clears it when the
 * queue is empty, and the read loop and stopDownload check it.
 */
package com.view.ppcs.support;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.InterfaceManager.IDownloadData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDownloadDataCallback;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.api.queue.DownloadQueue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadHelper implements IDownloadData {
    private Device device;
    private int userId;
    private TextView stateView;
    private ProgressBar progressBar;
    /**
     * Bytes received for the current file; reset for each file and compared with the progress
     * bar's maximum, which is the file size.
     */
    private int downloadedBytes;

    /**
     * Created lazily without locking. The constructor is public, and every new instance registers
     * itself as the download callback, so the one built last receives the data.
     */
    private static DownloadHelper instance;
    private File outputFile;
    private FileOutputStream fileStream = null;
    private BufferedOutputStream bufferedStream = null;
    private VideoFile currentVideo;

    private DownloadQueue queue = new DownloadQueue();

    String tag = "zed..DownloadHelper";

    /**
     * Volatile because the read thread loops on it while other threads set and clear it.
     */
    private volatile boolean running = false;


    public static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    public DownloadHelper() {
        InterfaceManagerDownloadDataCallback.getInstance().setDownloadCallback(this);
    }

    /**
     * Index -1000 marks the final chunk; after it is written, the streams are flushed and closed.
     * If the stream is already null, for example after a cancel closed it, the data is dropped.
     */
    private void writeData(byte[] data, int state) {
        try {
            if (bufferedStream != null) {
                bufferedStream.write(data);
                if (state == -1000) {
                    closeStreams();
                }
            }
        } catch (Exception e) {
            closeStreams();
            e.printStackTrace();
        }
    }

    /**
     * Takes the next request; each call uses up one queue item, so the retry after a failure ends
     * once the queue is empty. An empty queue clears running, which stops the read loop.
     */
    private void downloadNext() {
        DownloadQueue.ReadBuff buff = queue.pull();
        if (buff != null) {
            try {
                downloadedBytes = 0;
                this.device = buff.device;
                currentVideo = buff.videoFile;
                int pos = currentVideo.getPos();
                String fileName = currentVideo.getPath();

                File videoDir = MediaFiles.getVideoDir(AppApplication.appContext);
                // The folder is made by the first recording; a download can come before it.
                videoDir.mkdirs();
                outputFile = new File(videoDir + "/" + device.getLid() + "-" + buff.videoFile.getName());
                // A name such as "../x" resolves outside the video folder and is refused, which
                // sends the request to the failure path below.
                if (!outputFile.getCanonicalPath().startsWith(videoDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("File name outside video folder: " + buff.videoFile.getName());
                }
                fileStream = new FileOutputStream(outputFile);
                bufferedStream = new BufferedOutputStream(fileStream);
                currentVideo.setState(1);
                stateView = buff.stateTv;
                stateView.setText(R.string.lu_download_state_waiting);
                progressBar = buff.progressBar;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(buff.videoFile.getSize());
                progressBar.setProgress(0);
                // A fresh handle for this transfer; onDownloadData accepts only chunks tagged with
                // it.
                userId++;
                Log.d(tag,"开始下载  :"+fileName+"..userid:"+ userId);

                // stopDownload sends the same downloadFile call with -1, position 0 and an empty
                // name.
                device.deviceAPI.sccCleanVideoCach(device.did);
                device.deviceAPI.downloadFile(device.handlerSessionId, 1, pos, fileName, userId);
            } catch (Exception e) {
                // The file is given up, shown as not downloaded, and the next one starts.
                e.printStackTrace();
                buff.stateTv.setText(R.string.lu_download_state_not_download);
                downloadNext();
            }
        } else {
            readThread.stopReading();
        }
    }

    /**
     * If the streams are already null, the NullPointerException is caught and printed, so a second
     * close does nothing else.
     */
    private void closeStreams() {
        try {
            bufferedStream.flush();
            bufferedStream.close();
            fileStream.close();
            bufferedStream = null;
            fileStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueue(Device device, VideoFile videoFile, TextView stateView, ProgressBar progressBar) {
        // The read thread starts only when idle, otherwise the item just waits in the queue. It
        // counts as running from here, so a second call before the thread runs only queues. The
        // file is set going first, so the thread finds its device.
        queue.add(new DownloadQueue().new ReadBuff(device, videoFile, stateView, progressBar));
        if (!running) {
            running = true;
            readThread = new ReadThread();
            downloadNext();
            readThread.start();
        } else {
            stateView.setText(R.string.lu_download_state_wait);
        }
    }

    /**
     * The queue is emptied first, so the next item started after the cancel finds nothing and the
     * read loop stops.
     */
    public void cancelAll() {
        queue.removeAll();
        stopDownload();
    }

    public void stopDownload() {
        // Only while a file is downloading: once the queue has run out there is nothing to cancel.
        if (running) {
            Log.d(tag,"停止下载  :");
            device.deviceAPI.downloadFile(device.handlerSessionId, -1, 0, "", userId);
            // A new handle, so data of the cancelled transfer still on its way fails the handle check.
            userId++;
            // The -1 message closes and deletes the partly written file and then moves on to the
            // next item.
            handler.sendEmptyMessage(-1);
        }
    }

    @Override
    public void onDownloadData(String did, byte[] data, int size, int handle, int index) {
        // Chunks carrying any other handle, for example from an earlier transfer, are ignored.
        if (handle == userId) {
            writeData(data, index);
            if (index == -1000) {
                handler.sendEmptyMessage(-1000);
                Log.d(tag,"下载数据  完成:");
            } else {
                // arg1 carries the chunk size for the progress total.
                Message message = new Message();
                message.what = 1;
                message.arg1 = size;
                handler.sendMessage(message);
            }
        }

    }

    //    下载的线程类
    private ReadThread readThread;
    /**
     * One-element array so ppcs_Read can return the number of bytes read by writing into element
     * 0.
     */
    private int readLength[] = new int[1];
    /**
     * 128 KB buffer, reused for every read; the read loop is its only user.
     */
    private final byte[] readBuffer = new byte[128 * 1024];

    class ReadThread extends Thread {

        private void stopReading() {
            running = false;
        }

        @Override
        public void run() {
            Log.d(tag,"开启 ReadDownloadThread...");
            while (running) {
                // While the session handle is negative, the loop keeps checking without reading.
                if (device.handlerSessionId < 0) // notActive
                    continue;

                // read video data from remote device
                readLength[0] = readBuffer.length;
                device.deviceAPI.ppcs_Read(device.handlerSessionId, 3, readBuffer, readLength);
                int readSize = readLength[0];
                // running is checked again because a read can return after a stop; empty or failed
                // reads are skipped.
                if ((!running) || (readSize <= 0))
                    continue;

                device.deviceAPI.sccDownVideoData(device.did, readBuffer, readSize, device.handlerSessionId);
            }
        }
    }

    /**
     * Records the names of finished files with state -1000.
     */
    private FileStateDB stateDb = new FileStateDB(AppApplication.appContext);
    //    更新下载的进度指示条
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -1000:
                    // writeData has already closed the streams for the final chunk; this step only
                    // records the result and updates the views.
                    currentVideo.setState(-1000);
                    progressBar.setVisibility(View.GONE);
                    //如果状态为下载完成要刷新界面，状态为被取消要删除文件
                    stateDb.addFile(currentVideo.getName(), -1000);
                    stateView.setText(R.string.lu_download_state_downloaded);
                    break;
                case -1:
                    stateView.setText(R.string.lu_download_state_not_download);
                    progressBar.setVisibility(View.GONE);
                    currentVideo.setState(-1);
                    closeStreams();
                    Log.d("zed..","删除文件" );

                    // Runs after closeStreams so the file is no longer open when it is deleted.
                    File f = new File(outputFile.getAbsolutePath());
                    f.delete();
                    break;
                case 1:
                    stateView.setText(R.string.lu_download_state_waiting);
                    //                  更新下载进度
                    int size = msg.arg1;
                    // Example: chunks of 4096 and 2048 bytes put the bar at 6144 out of the file
                    // size.
                    downloadedBytes += size;
                    progressBar.setProgress(downloadedBytes);
                    // Progress returns early; only completion (-1000) and cancellation (-1) fall
                    // through to start the next file.
                    return false;
                default:
                    return false;
            }
            downloadNext();
            return false;
        }
    });
}
