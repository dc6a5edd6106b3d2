package com.view.ppcs.api.queue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.api.Device;
import com.view.ppcs.api.bean.VideoFile;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 等待下载的文件队列，按加入顺序逐个下载
 */
public class DownloadQueue {

    /**
     * Lock-free, so pull never blocks the main thread while another thread adds.
     */
    private final ConcurrentLinkedQueue<ReadBuff> queue = new ConcurrentLinkedQueue<ReadBuff>();

    public void add(ReadBuff readBuff) {
        // offer throws NullPointerException on null; nulls are dropped here instead.
        if (readBuff != null) {
            queue.offer(readBuff);
        }
    }

    /**
     * 取出下一个文件，没有时立即返回 null（在主线程调用，不等待）
     */
    public ReadBuff pull() {
        return queue.poll();
    }

    public void removeAll() {
        // A task already pulled is not affected.
        queue.clear();
    }

    /**
     * 一个下载任务：设备、文件，以及显示它状态和进度的 view
     */
    public class ReadBuff {
        public Device device;
        public VideoFile videoFile;
        public TextView stateTv;
        public ProgressBar progressBar;

        /**
         * Inner class: created as queue.new ReadBuff(...), and each task keeps its queue
         * reachable.
         */
        public ReadBuff(Device device, VideoFile videoFile, TextView stateTv, ProgressBar progressBar) {
            this.device = device;
            this.videoFile = videoFile;
            this.stateTv = stateTv;
            this.progressBar = progressBar;
        }
    }
}
