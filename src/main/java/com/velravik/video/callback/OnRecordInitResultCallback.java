package com.velravik.video.callback;

/**
 * Function: 录像是否已开始；成功时 filePath 为录像文件
 */
public interface OnRecordInitResultCallback {
    /**
     * DecoderHelper passes a null filePath when its start conditions were not met.
     */
    void onRecordInitResult(boolean success, String filePath);
}
