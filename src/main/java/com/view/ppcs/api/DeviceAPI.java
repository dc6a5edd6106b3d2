/*
 * Java bridge between the app, the P2P connection library and a native helper library. Native
 * setup runs once in the constructor through the lazy getInstance singleton, while initializeAPI
 * and deInitializeAPI start and stop the P2P layer from configuration strings. Each command method
 * builds a Gson request object, serializes it and sends it through write on a session handle, so
 * callers must pass a handle obtained from connect. Replies and media come back through the
 * Callback* methods, which forward them to InterfaceManager singletons; command replies go to the
 * device-state or settings receiver depending on their text.
 */
package com.view.ppcs.api;

import android.content.Context;
import android.util.Log;

import com.app.common.config.AppConfig;
import com.google.gson.Gson;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.Packet;
import com.view.ppcs.api.InterfaceManager.IVideoData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDeviceStateCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDownloadDataCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSearchLanDeviceCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerVideoDataCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.VideoFile;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPI {
    public String TAG = "guo.." + DeviceAPI.class.getSimpleName();
    public static DeviceAPI deviceAPI;
    /**
     * These three strings are set only by initializeAPI, so it must run before connect. strPara
     * holds the init string, strPara_us the server string connect passes for matching devices, and
     * device_us the text searched for a DID prefix.
     */
    public static String strPara = "";
    public static String strPara_us = "";
    public static String device_us = "";
    private Context context;
    /**
     * Listeners are added by setVideoDataCallback and removed by cleanVideoCallBackData. The list
     * belongs to the instance, so it lives as long as the singleton.
     */
    List<IVideoData> videoDataList = new ArrayList<IVideoData>();

    static {
        try {
            System.loadLibrary("sy_scc");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("loadLibrary sy_scc lib," + e.getMessage());
        }
    }

    //初始化定义
    public native int sccInitSystem();

    public native int sccInitDownVideoCallback();

    //开始写命令
    public native int sccSetCmdParam(String did, byte[] sccSetCmdParam, int length, int Reffefence, int ffse, int control);

    public native int sccSendVideoData(String did, byte[] data, int datalen, int control);

    //清楚video
    public native int sccCleanVideoCach(String did);

    //开始下载video
    public native int sccDownVideoData(String did, byte[] down_video_cb, int length, int control);

    public native int sccYuv2Rgb(byte yuv[], byte rgb[], int w, int h);

    public native int sccBroadcastIp(String broadcast_ip);

    public native int sccRecordClose();

    public native int sccAviRecordVideo(byte videoData[], int len);

    public native int sccAviRecordAudio(byte audioData[], int len);

    public native int G711XDecode(byte pcmData[], int pcmDataSize, byte g711a[], int g711aSize);

    //Initialization
    public native int sccInitCmdParam();

    //video答复
    public native int sccInitVideoCallback();

    public native int sccInitIdCallback();

    public native int PCM2G711a(byte audiobuf[], int audio_size, byte audioData[], int bufflen, int flag);

    public native int InitAviInfo(int frameWidth, int frameHeight, int audioSampleRate, int audioChannels, int audioChannelsBits, String videoName, String audioName);

    /**
     * Runs the five native init calls in this fixed order. Through getInstance this happens on the
     * first call, and later calls reuse the stored instance.
     */
    public DeviceAPI() {
        sccInitSystem();
        sccInitCmdParam();
        sccInitVideoCallback();
        sccInitIdCallback();
        sccInitDownVideoCallback();
    }

    /**
     * Creates the shared instance on the first call. deviceAPI is a public static field, so once
     * it is non-null its current value is returned as is.
     */
    public static DeviceAPI getInstance() {
        if (deviceAPI == null) {
            deviceAPI = new DeviceAPI();
        }
        return deviceAPI;
    }

    /**
     * 初始化API
     */
    public static int initializeAPI(Context context) {
        // Reads three keys from AppConfig. Only the "InitStringCN" value is passed to
        // PPCS_Initialize, and the other two are kept for connect.
        strPara = AppConfig.getValue(context,
                "InitStringCN");
        strPara_us = AppConfig.getValue(context,
                "InitStringUS");
        device_us = AppConfig.getValue(context,
                "DeviceUs");
        // A NUL character is appended so the byte array handed to PPCS_Initialize ends in a zero
        // byte. getBytes uses the platform default charset.
        strPara = String.format(strPara + "\0");
        return PPCS_APIs.PPCS_Initialize(strPara.getBytes());
    }

    /**
     * 退出API
     */
    public static int deInitializeAPI() {
        return PPCS_APIs.PPCS_DeInitialize();
    }

    /**
     * 断开所有设备并释放API
     */
    public static void destroy() {
        // a copy: a login arriving meanwhile sorts the shared list
        for (Device device : new ArrayList<Device>(DeviceManger.deviceList)) {
            device.disconnect();
        }
        // Sessions are closed first, so deInitializeAPI runs only after every device has been
        // disconnected.
        DeviceAPI.deInitializeAPI();
    }

    /**
     * 显示API Version
     *
     * @return API Version
     */
    private String showApi() {
        int i;

        i = PPCS_APIs.ms_verAPI;
        String strVer = String.format("API ver: %d.%d.%d.%d\n",
                (i >> 24) & 0xff,
                (i >> 16) & 0xff,
                (i >> 8) & 0xff,
                (i >> 0) & 0xff);
        Log.d("guo..", "apiver=" + strVer);
        return strVer;
    }

    /**
     * 连接设备
     *
     * @param did    设备DID
     * @return 函数调用返回值
     */
    public int connect(String did, int bEnableLanSearch) {
        // Only the text before the first "-" is compared: for "AAA-000001-BBB" that is "AAA", and
        // a DID without "-" is used whole. device_us is searched as plain text, so any prefix that
        // appears inside it routes the connection through PPCS_ConnectByServer with strPara_us.
        // Every other DID uses PPCS_Connect, and the library's return code is passed back
        // unchanged.
        String didLeft = did.split("-")[0];

        if (device_us.contains(didLeft)) {
            // bEnableLanSearch is narrowed to a byte, so values above 127 wrap around.
            return PPCS_APIs.PPCS_ConnectByServer(did, (byte) bEnableLanSearch, 0, strPara_us);
        } else {
            return PPCS_APIs.PPCS_Connect(did, (byte) bEnableLanSearch, 0);
        }
    }

    /**
     * 断开设备
     */
    public int disconnect(int hSession) {
        // Closes a handle returned by connect and passes the result code through.
        return PPCS_APIs.PPCS_Close(hSession);
    }

    /**
     * 写入对象
     *
     * @param hSession 会话句柄
     * @param str      写入的字符串
     * @return 错误码
     */
    private int write(int hSession, String str) {
        // Every command goes through Packet.writeDataPackage and out on channel 1. The PPCS_Write
        // code is returned here, but the public command methods discard it.
        byte[] buf = Packet.writeDataPackage(str);
        return PPCS_APIs.PPCS_Write(hSession, (byte) 1, buf, buf.length);
    }

    /**
     * PPCS_Read
     *
     * @param hSession   会话句柄
     * @param nChannel   通道值
     * @param databuff   接收数据的缓冲区
     * @param sizebuff   建议接收数据的大小,输出接收到的实际数据大小
     * @return	            错误码
     */
    public int ppcs_Read(int hSession, int nChannel, byte[] databuff, int[] sizebuff)
    {
        // nChannel is narrowed to a byte, and sizebuff carries the requested size in and the
        // received size out, so it needs at least one element.
        return PPCS_APIs.PPCS_Read(hSession, (byte) nChannel, databuff, sizebuff, 100);
    }

    public void CallbackFunForIdData(String did, int result, int lanNetWork) {

        // Forwards each DID found by the LAN broadcast that getLanDid starts; result and
        // lanNetWork are not passed on.
        InterfaceManagerSearchLanDeviceCallback.getInstance().onLanDeviceData(did);
        Log.d(TAG, "CallbackFunForIdData 收到回调:" + did);
    }

    /**
     * 获取局域网设备ID
     */
    public void getLanDid(String did) {
        sccBroadcastIp(did);
    }

    public void CallbackFunForVideoData(String did, byte[] databuff, int length, int frameType, int fps, int time, int allTime, int frameUserId) {
        InterfaceManagerVideoDataCallback.getInstance().onVideoData(did, databuff, length, frameType, fps, time, allTime, frameUserId);


    }

    public void CallbackFunForDownVideoData(String did, byte[] databuff, int length, int index, int DataCount, int frameIndex, int handle, int IO) {
        // Only did, buffer, length, handle and index are forwarded; DataCount, frameIndex and IO
        // are dropped.
        InterfaceManagerDownloadDataCallback.getInstance().onDownloadData(did, databuff, length, handle, index);
    }

    /**
     * 发送回来的命令
     *
     * @param did        设备id
     * @param msg        返回值
     */
    public void CallbackcmdParam(String did, String msg,
                                 int databuff, int size, int hsession, int doLogicCrc) {
        // Routing is a substring test on the raw JSON text: any message containing the CMD_LOGIN
        // string goes to the device-state receiver, and all others go to the settings receiver,
        // which WifiActivity registers itself as. The numeric parameters are not used.
        Log.d(TAG, "收到回调:" + msg);
        if (msg.contains(CmdData.CMD_LOGIN)) {//登录返回
            InterfaceManagerDeviceStateCallback.getInstance().onCmdResponseToUI(did, msg);
        } else {
            InterfaceManagerSettingsCallback.getInstance().onCmdResponseToUI(did, msg);
        }
    }

    /**
     * 获取设备信息
     */
    public void getDevInfo(int hSession) {
        // The request methods share one pattern: a new Gson, an inner Request created through an
        // outer CmdData instance (hence cmdData.new), only the fields for that command set, then
        // toJson and write.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_GETDEVINFO);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    public void getDevVideoList(int hSession, int page, int count) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.DevTFVideoList request = cmdData.new DevTFVideoList();
        request.setCmd(CmdData.CMD_GET_DEV_TFVIDEO_LIST);
        request.setPage(page);
        request.setCount(count);
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }

    /**
     * Sends the caller's state, a fixed zone of 8 and the current time in whole seconds since the
     * Unix epoch, truncated to int; for example 5,000,123 ms becomes 5000.
     */
    public void reboot(int hSession, int value) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_APPINITDVE);
        request.setState(value);
        request.setZone(8);
        request.setTime((int) (System.currentTimeMillis() / 1000));
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }

    /**
     * 获取tf卡信息
     */
    public void getTfInfo(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.DevTfInfo request = cmdData.new DevTfInfo();
        request.setCmd(CmdData.CMD_GETDEVTF);
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }

    /**
     * 格式卡
     */
    public void formatCard(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_FOTMAT_CARD);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 设置tf卡信息
     */
    public void setTfInfo(int hSession, CmdData.DevTfInfo request) {
        // The caller's object is serialized as given, so the caller must set cmd and every field
        // to send; unlike setAlarmInfo, nothing is filled in here, and setDevVideoInfo behaves the
        // same way.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }


    /**
     * 设置灯光
     */
    public void setLight(int hSession, int value) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_Light);
        request.setLightstatus(value);
        String json = gson.toJson(request);
        write(hSession, json);
        Log.d(TAG, "json:" + json);
    }

    /**
     * 设置LED状态
     */
    public void setLed(int hSession, int value) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_Led);
        request.setLedstatus(value);
        String json = gson.toJson(request);
        write(hSession, json);
        Log.d(TAG, "json:" + json);
    }

    /**
     * 切换码流
     */
    public void openVideo(int hSession, int state, int stream, String pwd) {
        // state, stream and pwd all go into one CMD_OPENVIDEO request; closeVideo reuses the same
        // command with state 0.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_OPENVIDEO);
        request.setPwd(pwd);
        request.setStream(stream);
        request.setState(state);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 翻转视频
     *
     * @param type 0为垂直翻转,其他为水平翻转
     */
    public void flip(int hSession, int type) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        if (type == 0) {
            request.setCmd(CmdData.CMD_V_FLIP);
        } else {
            request.setCmd(CmdData.CMD_H_FLIP);
        }
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 关闭视频
     */
    public void closeVideo(int hSession, String pwd) {
        // Closing is sent as CMD_OPENVIDEO with state 0, and stream is left unset.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_OPENVIDEO);
        request.setPwd(pwd);
        request.setState(0);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * Description:登录设备
     *
     * @param hSession 会话标识符
     * @param pwd      密码
     */
    public void loginDev(int hSession, String pwd) {
        // CallbackcmdParam sends any reply text containing the CMD_LOGIN string to the
        // device-state receiver rather than the settings one.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_LOGIN);
        request.setPwd(pwd);
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession);
        write(hSession, json);
    }

    /**
     * 修改设备账号和密码
     */
    public void modifyAccPwd(int hSession, String oldPwd, String newPwd) {
        // The current password goes in pwd here, while updateLockVideo puts it in oldpwd; both
        // carry the new value in newpwd.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Lock lock = cmdData.new Lock();
        lock.setCmd(CmdData.CMD_UPDATE_ACC_PWD);
        lock.setPwd(oldPwd);
        lock.setNewpwd(newPwd);
        String json = gson.toJson(lock);
        write(hSession, json);
        Log.d(TAG, "sessionId=:" + hSession);
    }

    /**
     * 修改门锁密码
     */
    public void updateLockVideo(int hSession, String oldPwd, String newPwd) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Lock lock = cmdData.new Lock();
        lock.setCmd(CmdData.CMD_UPDATE_LOCK_PWD);
        lock.setOldpwd(oldPwd);
        lock.setNewpwd(newPwd);
        String json = gson.toJson(lock);
        write(hSession, json);
        Log.d(TAG, "sessionId=:" + hSession);
    }

    /**
     * 开启音频
     */
    public void openAudio(int hSession, int value) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_OPEN_AUDIO);
        request.setState(value);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * Unlike write, the buffer is sent raw without Packet framing, on the same channel 1, and only
     * its first len bytes go out; the result code is discarded.
     */
    public void sendAudio(int hSession, byte[] audio, int len) {
        PPCS_APIs.PPCS_Write(hSession, (byte) 1, audio, len);

    }

    /**
     * 获取led信息
     */
    public void getLedInfo(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_GET_LEDINFO);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 设置led信息
     */
    public void setLedInfo(int hSession, int control, String stime, String etime) {
        // stime and etime are sent exactly as given; no format check happens here.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.LedInfo request = cmdData.new LedInfo();
        request.setCmd(CmdData.CMD_SET_LEDINFO);
        request.setControl(control);
        request.setStarttime(stime);
        request.setEndtime(etime);
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 查询设备音视频信息
     */
    public void getDevVideoInfo(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_GET_DEV_VIDEOINFO);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 设置音视频信息
     */
    public void setDevVideoInfo(int hSession, CmdData.DevVideoInfo request) {
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 获取报警参数
     */
    public void getAlarmInfo(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_GET_ALARMINFO);
        String json = gson.toJson(request);

        write(hSession, json);
    }

    /**
     * 设置报警参数
     */
    public void setAlarmInfo(int hSession, CmdData.AlarmInfo request) {
        Gson gson = new Gson();
        // cmd is overwritten here, so callers need not set it, unlike setTfInfo and
        // setDevVideoInfo.
        request.setCmd(CmdData.CMD_SET_ALARMINFO);
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 云台方向
     */
    public void setPtz(int hSession, int value) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_PTZ);
        request.setValue(value);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 回放录像
     */
    public void playBackFile(int hSession, int stat, int pos, String path, int userId) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_PLAYBACK_FILE);
        request.setState(stat);
        request.setPos(pos);
        request.setPatch(path);
        request.setUserid(userId);
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 下载录像
     */
    public void downloadFile(int hSession, int stat, int pos, String path, int userId) {
        Log.d(TAG, "downloadFile:userId:" + userId);
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_DOWNLOAD_FILE);
        request.setState(stat);
        request.setPos(pos);
        request.setPatch(path);
        request.setUserid(userId);
        String json = gson.toJson(request);
        Log.d(TAG, "userId=:" + userId + "...json:" + json);
        write(hSession, json);
    }

    /**
     * 删除录像
     */
    public void deleteFile(int hSession, List<VideoFile> videoList) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.DevTFVideoList request = cmdData.new DevTFVideoList();
        request.setCmd(CmdData.CMD_DELETE_FILE);
        request.setValue(videoList);
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }

    /**
     * 开门
     */
    public void openLock(int hSession, String lockPwd) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Lock request = cmdData.new Lock();
        request.setCmd(CmdData.CMD_OPEN_LOCK);
        request.setLockpwd(lockPwd);
        request.setValue(103);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 进入视频锁
     */
    public void openLockVideo(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Lock request = cmdData.new Lock();
        request.setCmd(CmdData.CMD_OPEN_LOCK_VIDEO);
        request.setValue(101);
        String json = gson.toJson(request);
        write(hSession, json);
    }

    /**
     * 搜索wifi
     */
    public void searchWifi(int hSession) {
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        // The reply carries CMD_SERACHWIFI and is routed to the settings receiver, where
        // WifiActivity reads the network list from its value.
        request.setCmd(CmdData.CMD_SERACHWIFI);
        String json = gson.toJson(request);
        Log.d(TAG, "json:" + json);
        write(hSession, json);
    }

    /**
     * 设置wifi
     */
    public void openWifi(int hSession, String devPwd, String sid, String pwd, int state) {
        // The device password goes in pwd and the Wi-Fi password in wifiPwd, so the argument order
        // matters; state is sent as given.
        CmdData cmdData = new CmdData();
        Gson gson = new Gson();
        CmdData.Request request = cmdData.new Request();
        request.setCmd(CmdData.CMD_OPENWIFI);
        request.setSid(sid);
        request.setWifiPwd(pwd);
        request.setPwd(devPwd);
        request.setState(state);
        String json = gson.toJson(request);
        Log.d(TAG, "sessionId=:" + hSession);
        write(hSession, json);
    }

    /**
     * Removes all listeners added by setVideoDataCallback; a listener added twice keeps two
     * entries until this runs.
     */
    public void cleanVideoCallBackData() {
        videoDataList.clear();
    }

    public void setVideoDataCallback(IVideoData videoData) {
        Log.d(TAG, "setVideoData，videoData" + videoData);
        videoDataList.add(videoData);
    }
}
