/*
 * Manages one remote device session over the PPCS peer-to-peer API. A connect thread retries
 * deviceAPI.connect until it gets a session. connectSuccess then starts a command-read thread,
 * which forwards channel 1 data to sccSetCmdParam, and logs in. openVideo and playbackFile start
 * three stream threads: one pushes channel 0 data into sccSendVideoData; frames come back through
 * onVideoData into an audio queue and a video queue, which two parser threads drain to decode,
 * record to MP4, pace and play. The threads share no locks but stop on the plain boolean flags
 * isConnectSuccess, isRunningReadThread and isRunningStreamReadThread, and on handlerSessionId,
 * which every command method passes on.
 */
package com.view.ppcs.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.brivavio.jni.Mp4v2Helper;
import com.p2p.pppp_api.PPCS_APIs;
import com.sylato.IOTC.FdkAACCodec;
import com.velravik.video.jni.Decoder;
import com.view.ppcs.api.InterfaceManager.IFrameInfo;
import com.view.ppcs.api.InterfaceManager.IVideoData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDeviceStateCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerFrameCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerVideoDataCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.FrameInfo;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.helper.AudioRecorderHelper;
import com.view.ppcs.api.queue.ReadStreamQueue;
import com.view.ppcs.api.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements IVideoData so setDisplayView can register the instance as the receiver of decoded
 * stream frames; all connection, queue, recording and pacing state lives per instance.
 */
public class Device implements IVideoData, Serializable {

  private IFrameInfo iFrameInfo; //IFrameInfo

  private int audioSampleSize = 480; //音频采样数
  /**
   * Created only by the full constructor; with the no-arg constructor it stays null and
   * decodeVideoData logs and returns null for every frame.
   */
  private H264Decode decode; //解码类
  public Device() {

  }

  /**
   * 重连
   */
  public void reConnect() {
    // While a connect loop is still running, another reconnect would start a second loop, so the
    // call returns early instead.
    if (null != connectOneThread) {
      if (connectOneThread.isRunning) {
        return;
      }
      Log.d(TAG, did+" 重新连接="+ connectOneThread);
    }
    // disconnect clears isConnectSuccess through stopConnect, which startConnect needs before it
    // will create a new connect thread.
    disconnect();
    startConnect();
  }



  /**
   * @param context 上下文
   * @param dbid id
   * @param did 编号
   * @param name 名称
   * @param pwd 密码
   * @param lid 别名
   */
  public Device(Context context, long dbid, String did, String name, String pwd, String lid){

    this.did=did;
    this.name=name;
    this.pwd=pwd;
    this.lid=lid;
    this.dbid=dbid;
    decode = new H264Decode();
    // The H.264 decoder needs the context, so only this constructor yields a device that can
    // decode or capture.
    decode.initDecoder(context, Decoder.DECODE_TYPE_H264);
    FdkAACCodec.initDecoder();
    // Sized for one 1920x1080 YUV420 frame: 1920*1080*3/2 = 3,110,400 bytes.
    if (null == yuvbuf) {
      yuvbuf = new byte[1920 * 1080 * 3 / 2];
    }
  }

  public byte[] yuvbuf; //yuv数据
  /**
   * Shared singleton; commands differ between devices only by the session id passed in.
   */
  public DeviceAPI deviceAPI =DeviceAPI.getInstance(); //deviceAPI
  public ConnectOneThread connectOneThread=null; //连接线程
  private ReadDataThread readDataThread=null; //读取数据线程
  public int userId; //用户 id
  public boolean isRunningReadThread = false; //正在运行 read 线程
  public  boolean isRunningStreamReadThread = false;

  public  boolean isConnectSuccess = false; //已连接成功
  /**
   * -1 means no open session; disconnect resets it, and the read loops skip their work while it is
   * negative.
   */
  public int handlerSessionId = -1; //session id
  /**
   * The decoder is fed nothing until an I-frame arrives; closeVideo and stopping playback reset
   * this so the next stream also waits for one.
   */
  private boolean isFirstIframe = false; //已收到第一个I帧
  private String status; //状态
  public String did; // 编号
  private String pwd; //密码
  private String lid; // 别名
  public  String name; //名称
  public String TAG = "demo..Device";  //日志标签
  public  boolean isMute = true; //静音状态
  /**
   * Filled by onVideoData and drained by ParseDataStreamThread; openVideo and playbackFile clear
   * it before new threads start.
   */
  private ReadStreamQueue readVideoDateQueue = new ReadStreamQueue(); //读视频队列
  private ReadStreamQueue readAudioDateQueue = new ReadStreamQueue(); //读音频队列
  private String recordFileName; //录制文件名字
  private String recordFilePath; //录制文件路径
  /**
   * Set once the MP4 file has been opened on an I-frame, so recording always begins at a keyframe.
   */
  private boolean initRecord; //录制已初始化
  /**
   * 0 marks the first recorded frame, which gets the nominal frame duration instead of a measured
   * one.
   */
  private long lastRecordTime; //最后一次写入录制数据的时间
  public boolean isRecord; //正在录制
  /**
   * One-element array used as an in/out size: the caller sets the capacity and ppcs_Read
   * overwrites it with the byte count read.
   */
  int[] ReadStreamSize = new int[1]; //流大小
  /**
   * A single buffer reused by every stream read, which is why stopStreamThreads waits for old
   * threads before new ones start.
   */
  final byte[] pReadStreamBuffer = new byte[1024 * 128]; //读流缓冲区
  final byte[] pReadBuffer = new byte[1024 * 64];
  int[] ReadSize = new int[1];
  private int width, height; //宽和高
  /**
   * Milliseconds by which decoding has overrun the frame interval, to be recovered by sleeping
   * less later.
   */
  long surplusTime = 0; //剩余时间
  /**
   * Overwritten from each decoded frame by adjustmentFrame; also gives the first recorded frame
   * its duration.
   */
  int fps = 15; //帧率
  private DisplayManagerView displayManagerView; //显示区域 view
  private long dbid; //数据库id
  private CmdData.Response cmdResponse; //命令回复 response
  /**
   * Starts empty so the first stopStreamThreads call has nothing to join.
   */
  private Thread[] streamThreads = new Thread[0]; //上一次打开的读流与解析线程

  //连接成功
  private void connectSuccess(int sessionId) {

    // The session id and flag are set before startReadData because ReadDataThread exits at once if
    // isConnectSuccess is false and skips reads while the id is negative.
    handlerSessionId = sessionId;
    isConnectSuccess = true;
    //停止连接线程
    connectOneThread.stopThread();
    //开始读取数据线程
    startReadData();

    //登录设备
    loginDevice();
  }

  //连接失败
  private void connectFail(int result) {

    // Reports the failure to the UI as a login response with state -1 and the raw error code, then
    // ends the connect loop without retrying.
    CmdData cmdData = new CmdData();
    CmdData.Response response = cmdData.new Response();
    response.setResult(result);
    response.setState(-1);
    response.setDid(did);
    response.setCmd(CmdData.CMD_LOGIN);

    Gson gson = new Gson();
    String json = gson.toJson(response);

    InterfaceManagerDeviceStateCallback.getInstance().onCmdResponseToUI(did,json);

    connectOneThread.stopThread();
  }

  //连接线程
  class ConnectOneThread extends Thread {
    /**
     * Read by reConnect to tell whether a connect attempt is still in progress.
     */
    public boolean isRunning = false;
    @Override
    public void run() {
      // Keeps a second start of the same thread object from entering the loop again.
      if (!isRunning) {
        isRunning = true;
        Log.d(TAG, lid+" 连接线程......Start" );
        while (isRunning) {
          try {
            // 新连接
            int resId = deviceAPI.connect(did, 0x7e);
            // A stopThread call made while connect was blocking discards the result rather than
            // acting on it.
            if (isRunning) {
              if (resId >= 0) {
                Log.d(TAG, lid+"  0x7e 连接成功="+resId);
                // connectSuccess calls stopThread, so this loop ends after the current pass.
                connectSuccess(resId);
              } else if (resId == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                //连接超时
                Log.d(TAG, lid+"  0x7e 连接超时="+resId);

              } else {

                Log.d(TAG, lid+"  0x7e 连接失败="+resId);
                //连接失败
                connectFail(resId);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends the thread without calling connectFail.
            return;
          }
        }
      }

    }
    public void stopThread() {
      Log.d(TAG, lid+" 连接线程......Stop" );
      isRunning = false;
    }
  };

  //启动连接
  public void startConnect() {
    // Replaces the stored thread reference only when not connected, so calls made while connected
    // do nothing.
    if (!isConnectSuccess) {
      connectOneThread = new ConnectOneThread();
      connectOneThread.start();
    }
  }

  //启动读数据
  public void startReadData() {
    Log.d(TAG, lid+" 开始Read线程:"+(!isRunningReadThread));
    // Guards against two command-read threads sharing pReadBuffer and ReadSize.
    if (!isRunningReadThread) {
      isRunningReadThread = true;
      readDataThread = new ReadDataThread();
      readDataThread.start();
    }

  }

  //关闭读数据
  public void stopReadData() {
    Log.d(TAG, lid+" 停止Read数据线程 handlerSessionId="+handlerSessionId);
    // Clears both flags, so the command loop and all stream loops end at their next check; nothing
    // here waits for them.
    isRunningReadThread = false;
    isRunningStreamReadThread = false;
    readDataThread = null;
  }

  //停止连接
  public void stopConnect() {
    Log.d(TAG, lid+" 断开连接 handlerSessionId="+handlerSessionId);
    isConnectSuccess = false;
    stopReadData();
  }

  //读数据线程
  class ReadDataThread extends Thread {
    @Override
    public void run() {
      while (isRunningReadThread && isConnectSuccess) {
        if (handlerSessionId >= 0) {
          // The size must be reset each pass because the previous read shrank it to the bytes
          // actually received.
          ReadSize[0] = (1024 * 64);
          // Channel 1 carries command replies; the stream threads read channel 0.
          int result = deviceAPI.ppcs_Read(handlerSessionId, 0x01, pReadBuffer, ReadSize);
          int length = ReadSize[0];
          if (isRunningReadThread) {
            if (length > 0) {
              Log.d(TAG,lid+" 读到数据 ，调用jni...size="+length );
              if (isRunningReadThread) {
                deviceAPI.sccSetCmdParam(did, pReadBuffer, length, 0, 0, 0);
              }
            } else if (result != 0 && result != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
              //发生错误，关闭并重连
              Log.d(TAG, did+" 断线重连:"+ result);
              // Runs on this read thread: disconnect clears isRunningReadThread, so this loop ends
              // once reConnect returns and the new session gets a fresh thread.
              reConnect();
            }
          }
        }

      }
    }
  }

  /**
   * 直播方法，显示区域的view
   * @param disPlayView 显示区域的view
   */
  public void setDisplayView(DisplayManagerView disPlayView) {
    this.displayManagerView = disPlayView;
    // Single-pane exclusive layout: one video view per device.
    this.displayManagerView.setLayout(1);
    this.displayManagerView.setDisplayNum(1);
    this.displayManagerView.setExclusive(true);
    //设置回调
    InterfaceManagerVideoDataCallback.getInstance().setVideoDataCallback(this);
    Log.d(TAG, "  Device="+Device.this);
    Log.d(TAG, "  displayManagerView="+Device.this.displayManagerView);
  }

  /**
   * 直播方法，ps:解码并播放音频数据，首次调用只初始化播放器
   * @param sampleRate 采样率
   * @param inData  数据
   * @param inDataLen 数据长度
   * @param audioFormat 音频格式
   * @param outData   解码输出缓冲区
   */
  private void playAudio(int sampleRate, byte[] inData, int inDataLen, int audioFormat, byte[] outData) {
    // The first call only creates and starts the AudioTrack, so the packet passed with it is not
    // played.
    if (!isInitAudioDecoder) {
      // Mono 16-bit PCM; the track gets twice the minimum buffer to absorb jitter between packets.
      int iMinbufsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
              AudioFormat.ENCODING_PCM_16BIT, 2 * iMinbufsize, AudioTrack.MODE_STREAM);
      audioTrack.play();
      samplesBuffer = new short[iMinbufsize/2];
      isInitAudioDecoder = true;
    } else {
      // The format code comes from ParseDataAudioThread, which passes the packet's allTime field.
      if (audioFormat == DeviceUtil.AUDIO_G711) {
        // G.711 is expanded into outData and only the returned length is written.
        int len = deviceAPI.G711XDecode(inData,inDataLen ,  outData,0);
        audioTrack.write(outData, 0, len);
      } else if (audioFormat == DeviceUtil.AUDIO_AAC) {
        // The AAC decoder may write at most outData.length bytes, the 2048-byte buffer of the
        // audio thread.
        int len = FdkAACCodec.decodeFrame(outData, outData.length, inData, inDataLen);
        // 解后的数据播放
        audioTrack.write(outData, 0, len);
      } else if(audioFormat == DeviceUtil.AUDIO_PCM) {
        // PCM needs no decoding and goes straight to the track.
        audioTrack.write(inData,0, inDataLen);
      }
    }
  }


  //读流线程
  class ReadDataStreamThread extends Thread {
    @Override
    public void run() {
      while (isRunningStreamReadThread && isConnectSuccess) {
        if (handlerSessionId >= 0) {
          // Reset to the 128 KB capacity before each read, as ppcs_Read overwrites it with the
          // size read.
          ReadStreamSize[0] = (1024 * 128);
          // The return code is not checked; a read that yields no bytes just leads to another
          // read.
          deviceAPI.ppcs_Read(handlerSessionId, 0x00, pReadStreamBuffer, ReadStreamSize);
          int length = ReadStreamSize[0];
          if (isRunningStreamReadThread) {
            if (length > 0 && isRunningStreamReadThread) {
              // 数据源丢到C中
              deviceAPI.sccSendVideoData(did, pReadStreamBuffer, length, handlerSessionId);

            }
          }
        }
      }
    }
  }

  private void writeVideoData(byte[] data, int length, int frameType) {

    // With fps 15 the first frame lasts 1000/15 = 66 ms; later frames last the wall-clock time
    // since the previous write, so gaps show up as longer frames.
    int duration = 0;
    if (0 == lastRecordTime) {
      duration = 1000 / fps;
    } else {
      duration = (int) (System.currentTimeMillis() - lastRecordTime);
    }

    // Copies exactly length bytes so the encoder never sees the rest of the larger source array.
    byte[] frame = new byte[length];
    System.arraycopy(data, 0,frame, 0, length);

    InterfaceManagerFrameCallback.getInstance().onVideoRecordInfo(duration);
    // Taken after the callback, so the next duration covers this frame's whole interval.
    lastRecordTime = System.currentTimeMillis();
    Mp4v2Helper.mp4VEncode(frame, length, frameType, duration);
  }

  private void writeAudio(byte[] data, int length) {
    Mp4v2Helper.mp4AEncode(data, length, 64);
  }

  //初始化录制
  private void initRecord(int fps, int width, int height, String recordPath, String recordFileName) {

    // Resets the timer so the new file's first frame gets the nominal duration.
    lastRecordTime = 0;
    Mp4v2Helper.initMp4Encoder(recordPath + "/" + recordFileName, width, height);
  }


  /**
   * 直播方法 ps:开始录制
   * @param recordPath 存放录制文件的路径名称
   * @param recordFileName 录制文件名称
   */
  public void startRecord(String recordPath, String recordFileName) {
    // Only flags the request; decodeVideoData opens the file at the next I-frame, using this path
    // and name.
    this.recordFilePath = recordPath;
    this.recordFileName = recordFileName;
    isRecord = true;
  }

  /**
   * 直播方法 ps:停止录制
   */
  public synchronized void stopRecord() {
    if (isRecord) {
      isRecord = false;
      initRecord = false;
      // Clearing initRecord means a later startRecord opens a new file at the next I-frame.
      Mp4v2Helper.closeMp4Encoder();
    }
  }

  //解析流线程,解码视频数据
  class ParseDataStreamThread extends Thread {
    @Override
    public void run() {
      while (isRunningStreamReadThread && isConnectSuccess) {
        if (handlerSessionId >= 0) {

          // A null result just goes round the loop again.
          ReadStreamQueue.ReadBuff readBuff = readVideoDateQueue.pull();
          if (isRunningStreamReadThread && readBuff!=null) {
            try {

              // Decode time is measured so adjustmentFrame can subtract it from the frame
              // interval.
              long begin = System.currentTimeMillis();

              FrameInfo frameInfo = decodeVideoData(readBuff);
              long end = System.currentTimeMillis();

              if (null != frameInfo) {
                // The queue backlog serves as the load figure: more waiting frames mean shorter
                // sleeps.
                int sleep = adjustmentFrame(readVideoDateQueue.size(), frameInfo, begin, end);
                sleep(sleep);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  //根据队列积压的帧数缩短休眠时间
  public int sleepTime(FrameInfo frameInfo, int systemLoad, int sleepTime) {

    // Backlogs of 100 or more, and sleeps of 0 or less or of 150 ms or more, are returned
    // unchanged.
    if (systemLoad >= 100 || sleepTime <= 0 || sleepTime >= 150) {
      return sleepTime;
    }

    double result = 1;

    // Example: a 60 ms sleep stays 60 with fewer than 3 queued frames, becomes 54 with 4, 30 with
    // 12 and 12 with 30 or more.
    if (systemLoad < 3) {
      return sleepTime;
    } else if (systemLoad < 5) {
      result = 0.9;
    } else if (systemLoad < 10) {
      result = 0.8;
    } else if (systemLoad < 15) {
      result = 0.5;
    } else if (systemLoad < 25) {
      result = 0.4;
    } else if (systemLoad < 30) {
      result = 0.3;
    } else {
      result = 0.2;
    }


    return (int) (sleepTime * result);
  }

  //根据解码耗时计算下一帧前的休眠时间
  private int adjustmentFrame(int systemLoad, FrameInfo frameInfo, long begin, long end) {

    if (null == frameInfo) {
      return 0;
    }

    // A stream that reports fps 0 is paced at 15 fps.
    fps = frameInfo.getFps() == 0 ? 15 : frameInfo.getFps();

    //每帧间隔
    int frameTime = 1000 / fps;
    long frameTaken = (end - begin);

    // Example at 66 ms: a 90 ms decode adds 24 ms to surplusTime and the next frame follows with
    // no sleep.
    if (frameTaken > frameTime) {
      surplusTime += frameTaken - frameTime; //剩余
    } else {
      // Example: a 20 ms decode with 24 ms of surplus leaves 66-20-24 = 22 ms to sleep, and the
      // surplus is cleared.
      long differTime = (frameTime - frameTaken) - surplusTime; //差异
      surplusTime = 0;

      // If the surplus exceeds the spare time, e.g. 50 ms against 46, the remaining 4 ms carries
      // over and no sleep happens.
      if (differTime < 0) {
        surplusTime = -differTime;
      } else {
        // The sleep never exceeds one frame interval before the backlog scaling in sleepTime.
        int sleep = differTime > frameTime ? frameTime : (int) differTime;

        // 根据负载调整休眠时间
        sleep = sleepTime(frameInfo, systemLoad, sleep);

        return sleep;
      }
    }
    return 0;
  }

  private AudioTrack audioTrack;

  private AudioRecord audioRecord;
  private boolean isInitAudioDecoder = false; //已经被初始音频解码

  //解码视频数据
  private FrameInfo decodeVideoData(ReadStreamQueue.ReadBuff readBuff) {
    if (null != readBuff) {
      if (decode != null) {

        FrameInfo frameInfo = new FrameInfo();

        byte[] m_h264Data=readBuff.bytes;
        int length =readBuff.size;
        int stType = readBuff.frameType;
        // This local fps is the frame's own value; the field is updated later in adjustmentFrame.
        int fps=readBuff.fps;
        int time = readBuff.time;
        int allTime = readBuff.allTime;

        frameInfo.setH264Data(m_h264Data);
        frameInfo.setSize(length);
        frameInfo.setFps(fps);
        frameInfo.setTime(time);
        frameInfo.setStType(stType);
        frameInfo.setUserid(readBuff.userId);
        frameInfo.setAllTime(allTime);

        // Type 1 marks an I-frame; only these can open a recording or start decoding.
        if (stType == 1) { //I帧
          if (isRecord && !initRecord) {
            //初始化录制

            File fileSv = new File(recordFilePath);
            // Creates the whole directory chain so the encoder can create the file.
            if(!fileSv.exists()){
              fileSv.mkdirs();
            }
            Log.d(TAG, "\u6536\u5230I\u5e27\uff0c\u5f00\u59cb\u5f55\u50cf\uff1aw:"+width+",h:"+height+",fps:"+fps+",name:"+name);
            // Width and height are those of the last successful decode, 0 if none has happened
            // yet.
            initRecord(fps, width, height, recordFilePath, recordFileName);
            initRecord = true;
          }
          isFirstIframe = true;

        }
        // Same lock as stopRecord, so a frame is never written to a closed encoder.
        synchronized (this) {
          if (isRecord && initRecord) {
            //写入数据
            writeVideoData(m_h264Data, length, stType);
          }
        }
        // Frames before the first I-frame are recorded if a file is open but never decoded, as the
        // decoder needs a keyframe first.
        if (!isFirstIframe) {
          return null;
        }

        boolean isIframe = (stType == 1);

        int result = decode.decode(isIframe, m_h264Data, displayManagerView);
        // 0 means success; any other result drops the frame and skips pacing for it.
        if (result == 0) {

          if (null == yuvbuf) {
            Log.d(TAG, "yuvbuf is null");
            return null;
          } else {
            // Size is read from the decoder after each frame, so a resolution change is picked up
            // at once.
            this.width = decode.getWidth();
            this.height = decode.getHeight();
          }
          frameInfo.setHight(height);
          frameInfo.setWidth(width);
          if (width > 0 && height > 0) {

            //刷新ui
            frameInfo.setYuvData(yuvbuf);
            updateVideoUI(frameInfo);
          } else {
            Log.d(TAG, "\u89e3\u7801YUV\u5931\u8d25\uff1alen="+result);
            return null;
          }
        } else {
          Log.d(TAG, "\u89e3\u7801\u5931\u8d25\uff1alen="+result);
          return null;
        }
        return frameInfo;
      } else {
        Log.d(TAG, "h264Decoder is null");
      }
    } else {
      Log.d(TAG, "readBuff is null");
    }
    return null;
  }

  private void updateVideoUI(FrameInfo frameInfo) {

    if (null == displayManagerView) {
      Log.d(TAG, "displayManagerView is null");
    } else if (null != frameInfo) {

      // userId 0 is live view and accepts every frame; during playback only frames tagged with the
      // current playback id pass, so late frames from an older request are dropped.
      if (userId == 0 || userId == frameInfo.getUserid()) {
        InterfaceManagerFrameCallback.getInstance().onVideoFrameInfo(frameInfo);
      }
    } else {
      Log.d(TAG, "frameInfo is null");
    }
  }

  //接收数据，帧类型为10的放入音频队列，其余放入视频队列
  @Override
  public void onVideoData(String deviceId, byte[] data, int size, int frameType, int fps, int time, int allTime, int frameUserId) {
    ReadStreamQueue queue;
    ReadStreamQueue.ReadBuff readBuff;
    // Frame type 10 is audio; every other type, I-frames included, goes to the video queue.
    if (frameType == 10) {
      queue = this.readAudioDateQueue;
      // A throwaway ReadStreamQueue exists only so the inner ReadBuff class can be instantiated.
      readBuff = (new ReadStreamQueue()).new ReadBuff(size, data, frameType, fps, time, allTime, frameUserId);
    } else {
      queue = readVideoDateQueue;
      readBuff = (new ReadStreamQueue()).new ReadBuff(size, data, frameType, fps, time, allTime, frameUserId);
    }
    queue.add(readBuff);
  }


  /**
   * 直播方法 ps: 声音开关
   * @param audioMute 声音开关值
   */
  public void openAudio(int audioMute) {
    this.deviceAPI.openAudio(handlerSessionId, audioMute); //声音开关
  }

  //解析音频数据线程
  class ParseDataAudioThread extends Thread {

    @Override
    public void run() {
      // Reused output buffer for decoded audio, which also caps the AAC output at 2048 bytes.
      byte[] pcmBuffer = new byte[2048];
      while (isRunningStreamReadThread && isConnectSuccess) {
        if (handlerSessionId >= 0) {
          ReadStreamQueue.ReadBuff readBuff = readAudioDateQueue.pull();
          if (isRunningStreamReadThread && readBuff!=null) {

            try {
              // While muted, packets are still pulled and thrown away, with a 5 ms pause after
              // each.
              if (!isMute) { //当不是静音
                //播放音频数据
                playAudio(8000, readBuff.bytes, readBuff.size,  readBuff.allTime, pcmBuffer);
              } else {
                sleep(5);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  // 采样
  short[] samplesBuffer;

  public void startTalk(Handler handler) {
    // Mutes local playback while AudioRecorderHelper sends microphone audio on this session.
    isMute=true;
    AudioRecorderHelper.getInstance().start(handlerSessionId, deviceAPI, handler);
  }

  public void stopTalk(Handler handler) {
    // Leaves playback unmuted afterwards, whatever the state before talking.
    isMute=false;
    AudioRecorderHelper.getInstance().stop(handler);
  }


  /**
   * 直播方法 ps:配置云台命令
   * @param ptz 云台命令
   */
  public void setPtz(int ptz) {
    // Command methods pass handlerSessionId as is; before connecting it is -1.
    deviceAPI.setPtz(handlerSessionId, ptz);
  }

  /**
   * 直播方法 ps:画面翻转
   *@param flip 翻转参数
   */
  public void flip(int flip) {
    deviceAPI.flip(handlerSessionId, flip);
  }

  //获取Lid
  public String getLid() {
    return lid;
  }
  //设置Lid
  public void setLid(String lid) {
    this.lid=lid;
  }

  //获取名称
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name=name;
  }
  //获取得Did
  public String getDid() {
    return did;
  }
  //设置Did
  public void setDid(String did) {
    this.did=did;
  }

  //获取状态
  public String getStatus() {
    return status;
  }
  //设置状态
  public void setStatus(String status) {
    this.status = status;
  }

  //获取密码
  public String getPwd() {
    return pwd;
  }
  //设置密码
  public void setPwd(String pwd) {
    this.pwd=pwd;
  }

  /**
   * 直播方法 ps:打开视频
   * @param mode 模式，为1时使用通道1，否则使用通道2
   */
  public void openVideo(int mode) {
    Log.d(TAG, lid+" \u6253\u5f00\u89c6\u9891 =" + mode);
    // Old stream threads must finish before the queues are cleared and the shared read buffer is
    // reused.
    stopStreamThreads();

    readAudioDateQueue.removeAll();
    readVideoDateQueue.removeAll();
    // Back to live view, where updateVideoUI accepts frames of any user id.
    userId = 0;

    deviceAPI.sccCleanVideoCach(did); //清空视频缓存
    // Mode 1 selects channel 1 and any other value channel 2; the raw mode is passed along too.
    int newMode = 1;
    if (mode != 1) {
      newMode = 2;
    }

    deviceAPI.openVideo(handlerSessionId, newMode, mode, getPwd());

    isRunningStreamReadThread = true;
    // Live video starts muted; setting isMute to false lets the audio thread play.
    isMute = true;
    ReadDataStreamThread readDataStreamThread = new ReadDataStreamThread();
    readDataStreamThread.start(); //开始读数据

    ParseDataStreamThread parseDataStreamThread = new ParseDataStreamThread();//解析数据线程
    parseDataStreamThread.start();

    ParseDataAudioThread parseDataAudioThread = new ParseDataAudioThread();
    parseDataAudioThread.start();
    streamThreads = new Thread[]{readDataStreamThread, parseDataStreamThread, parseDataAudioThread};

  }

  //停止上一次的流线程并等它们结束，新线程才不与它们共用读缓冲区和队列
  private void stopStreamThreads() {
    // Clearing the flag makes each old loop end at its next check, and join waits until it has.
    isRunningStreamReadThread = false;
    for (Thread thread : streamThreads) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the caught exception cleared.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * 直播方法 ps:关闭视频
   */
  public void closeVideo() {
    Log.d(TAG, did+" \u505c\u6b62Read\u89c6\u9891\u7ebf\u7a0b handlerSessionId="+handlerSessionId);
    // Threads are told to stop but not joined; the next openVideo or playbackFile waits for them.
    isRunningStreamReadThread = false;
    isFirstIframe = false;
    deviceAPI.closeVideo(handlerSessionId, getPwd());
    // 0 turns device audio off along with the video.
    deviceAPI.openAudio(handlerSessionId,0); //声音关掉

  }


  /**
   * 直播方法 ps:回放文件
   * @param type 为1时开始回放，否则停止
   * @param readPosition 读取位置
   * @param filename 文件名称
   */
  public void playbackFile(int type, int readPosition, String filename) {
    if (type == 1) {
      // Same order as openVideo: stop old threads, clear state, then request the file and start
      // new threads.
      stopStreamThreads();
      // Playback starts unmuted, unlike live view.
      isMute = false;
      // Only the video queue is cleared; queued audio from before is still played.
      readVideoDateQueue.removeAll();
      deviceAPI.sccCleanVideoCach(did);
      // Each playback gets a new id, e.g. 0 then 1 then 2, which updateVideoUI compares with the
      // frame's id to filter stale frames.
      userId = userId+1;
      deviceAPI.playBackFile(handlerSessionId, type, readPosition, filename, userId);
      isRunningStreamReadThread = true;
      ReadDataStreamThread readDataStreamThread = new ReadDataStreamThread();
      readDataStreamThread.start();

      ParseDataStreamThread parseDataStreamThread = new ParseDataStreamThread();
      parseDataStreamThread.start();

      ParseDataAudioThread parseDataAudioThread = new ParseDataAudioThread();
      parseDataAudioThread.start();
      streamThreads = new Thread[]{readDataStreamThread, parseDataStreamThread, parseDataAudioThread};

    } else {
      // Stopping mutes and ends the stream loops and makes the next stream wait for an I-frame.
      isMute = true;
      isRunningStreamReadThread = false;
      isFirstIframe = false;
      deviceAPI.playBackFile(handlerSessionId, type, readPosition, filename, userId);
    }
  }

  //删除文件
  public void deleteFile(List<VideoFile> files) {
    deviceAPI.deleteFile(handlerSessionId, files);
  }

  //格式化存储卡
  public void formatCard() {
    deviceAPI.formatCard(handlerSessionId);
  }


  //修改密码
  public void modifyAccPwd(String oldAccPwd, String newAccPwd) {
    deviceAPI.modifyAccPwd(handlerSessionId, oldAccPwd, newAccPwd);
  }

  //获取视频信息
  public void getVideoInfo() {
    deviceAPI.getDevVideoInfo(handlerSessionId);
  }

  //设置视频信息
  public void setVideoInfo(CmdData.DevVideoInfo devVideoInfo) {
    deviceAPI.setDevVideoInfo(handlerSessionId, devVideoInfo);
  }


  //开关灯
  public void setLight(int light) {
    deviceAPI.setLight(handlerSessionId, light);
  }

  //设置开/关
  public void setLed(int led) {
    deviceAPI.setLed(handlerSessionId, led);
  }

  public void openLockVideo() {
    deviceAPI.openLockVideo(handlerSessionId);
  }

  /**
   * 开锁
   * @param pw 密码
   */
  public void openLock(String pw) {
    deviceAPI.openLock(handlerSessionId, pw);
  }

  //修改开锁密码
  public void updateLockPwd(String oldPwd, String newPwd) {
    deviceAPI.updateLockVideo(handlerSessionId, oldPwd, newPwd);
  }

  //设置报警信息
  public void setAlarmInfo(CmdData.AlarmInfo alarmInfo) {
    deviceAPI.setAlarmInfo(handlerSessionId, alarmInfo);
  }

  //获取报警信息
  public void getAlarmInfo() {
    deviceAPI.getAlarmInfo(handlerSessionId);
  }

  //设置TF卡信息
  public void setTfInfo(CmdData.DevTfInfo devTfInfo) {
    deviceAPI.setTfInfo(handlerSessionId, devTfInfo);
  }

  //获取TF卡信息
  public void getTfInfo() {
    deviceAPI.getTfInfo(handlerSessionId);
  }

  //获取led信息
  public void getLedInfo() {
    deviceAPI.getLedInfo(handlerSessionId);
  }

  //设置led信息
  public void setLedInfo(int control, String startTime, String endTime) {
    deviceAPI.setLedInfo(handlerSessionId, control, startTime, endTime);
  }

  //获取设备信息
  public void getDevInfo() {
    deviceAPI.getDevInfo(handlerSessionId);
  }

  //获取设备视频列表
  public void getDevVideoList(int page, int count) {
    deviceAPI.getDevVideoList(handlerSessionId, page, count);
  }


  //重新启动
  public void reboot(int reboot) {
    deviceAPI.reboot(handlerSessionId, reboot);
  }
  //断开连接
  public void disconnect() {
    // With an open session this stops the read threads, closes the session, marks it closed and
    // reinitialises the AAC decoder; otherwise it only ends a connect loop in progress.
    if (handlerSessionId >= 0) {
      stopConnect();
      deviceAPI.disconnect(handlerSessionId);
      handlerSessionId = -1;
      FdkAACCodec.initDecoder();
    } else {
      if (null != connectOneThread) {
        connectOneThread.stopThread();
      }
    }
  }

  //登录设备
  public void loginDevice() {
    deviceAPI.loginDev(handlerSessionId, getPwd());
  }

  //抓拍
  public boolean capturePreset(Context context, String imageDir, String imageName, boolean thumbnail) {

    // The size of the last decoded frame; before any decode capture returns false.
    int w = decode.getWidth();
    int h = decode.getHeight();

    if (w <= 0 || h <= 0) {
      return false;
    }

    // Holds w*h*10 bytes, far more than the w*h*2 that copyPixelsFromBuffer reads for RGB_565,
    // e.g. 3,072,000 against 614,400 at 640x480.
    byte[] imageBuff = new byte[w * h * 10];
    decode.capture(imageBuff);

    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    Buffer buffer = ByteBuffer.wrap(imageBuff);
    bmp.copyPixelsFromBuffer(buffer);
    // Compresses an immutable copy of the captured bitmap.
    Bitmap newb = Bitmap.createBitmap(bmp);

    Bitmap.CompressFormat jpegFormat = Bitmap.CompressFormat.JPEG;
    try {
      File fileSv = new File(imageDir);
      if(!fileSv.exists()){
        fileSv.mkdirs();
      }
      FileOutputStream fOut = new FileOutputStream(imageDir + "/" + imageName);

      // 写入文件
      if (newb.compress(jpegFormat, thumbnail ? 30 : 100, fOut)) {
        fOut.flush();
      }
      fOut.close();

      long dateTaken = System.currentTimeMillis();

      // Save the image
      ContentValues values = new ContentValues();
      ContentResolver resolver = context.getContentResolver();
      ContentValues initialValues = new ContentValues();
      // The file path column is written only below Android Q.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // later media stores refuse _data
        initialValues.put(MediaStore.Images.Media.DATA, imageDir + "/" + imageName);
      }
      initialValues.put(MediaStore.Images.Media.TITLE, imageName);
      initialValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
      initialValues.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
      // MediaStore date added and modified are in seconds, date taken in milliseconds.
      initialValues.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
      initialValues.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
      initialValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        initialValues.put(MediaStore.Images.Media.WIDTH, w);
        initialValues.put(MediaStore.Images.Media.HEIGHT, h);
      }
      // A null uri returns false after the JPEG file has already been written.
      Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, initialValues);
      values.clear();
      // The file size is set by a second update after the insert, measured from the file on disk.
      final long fileSize = new File(imageDir + "/" + imageName).length();
      values.put(MediaStore.Images.Media.SIZE, fileSize);

      Log.d(TAG, "\u62cd\u7167\uff1a"+newb.getWidth()+"/"+newb.getHeight());

      if (uri == null) {
        return false;
      }
      resolver.update(uri, values, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  //获取命令响应
  public CmdData.Response getCmdResponse() {
    return cmdResponse;
  }

  //设置命令响应
  public void setCmdResponse(CmdData.Response cmdResponse) {
    this.cmdResponse = cmdResponse;
  }

  //WiFi搜索
  public void searchWifi() {
    deviceAPI.searchWifi(handlerSessionId);
  }

  //得到数据库id
  public long getDbid() {
    return dbid;
  }

  //设置数据库id
  public void setDbid(long dbid) {
    this.dbid = dbid;
  }

  public void openWifi(String ssid, String pwd, int type) {
    // Sends the device password from getPwd together with the Wi-Fi network's own ssid and
    // password.
    deviceAPI.openWifi(handlerSessionId, getPwd(), ssid, pwd, type);
  }

}
