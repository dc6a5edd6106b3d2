/*
 * Receiver of frames handed out per device, with release to end its use and free what it holds.
 */
package com.velravik.video.callback;

import com.velravik.sdk.device.bean.AvData;

/**
 * Function: DistributeController 分发数据的去处
 */
public interface DistributeCallback {
    void onDistributeAvData(String deviceId, AvData avData);

    /**
     * 分发停止时释放资源
     */
    void release();
}
