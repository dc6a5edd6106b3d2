package com.view.ppcs.api.helper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.view.ppcs.api.DeviceAPI;

/**
 * 对讲：录制麦克风（8000Hz 单声道 16 位 PCM），编码成 G.711a 发给设备，并把音量发给界面
 */
public class AudioRecorderHelper {
    private static final String TAG = "AudioRecorderHelper";
    private static final int SAMPLE_RATE = 8000;
    /**
     * 每次发送的采样数：320 个采样为 40ms，PCM 640 字节，G.711a 320 字节
     */
    private static final int FRAME_SAMPLES = 320;
    /**
     * 发给 handler 的音量消息，音量（0-10000，Drawable 的 level）放在 arg1
     */
    public static final int MSG_LEVEL = 2;
    private static final int MAX_LEVEL = 10000;
    /**
     * 满刻度的音量（分贝），16 位满幅正弦约 87dB
     */
    private static final double MAX_DB = 90;

    private static AudioRecorderHelper instance;

    private RecordThread recordThread;

    /**
     * Synchronized so two first callers can't each create a helper and get two recording threads.
     */
    public static synchronized AudioRecorderHelper getInstance() {
        if (instance == null) {
            instance = new AudioRecorderHelper();
        }
        return instance;
    }

    /**
     * 开始对讲，已在录制时不重复开始
     * @param sessionId 设备会话
     * @param deviceAPI 编码和发送
     * @param handler 接收音量消息
     */
    public synchronized void start(int sessionId, DeviceAPI deviceAPI, Handler handler) {
        // A second start while recording is ignored, even with another session or handler; call
        // stop first to switch.
        if (recordThread != null) {
            return;
        }
        recordThread = new RecordThread(sessionId, deviceAPI, handler);
        recordThread.start();
    }

    /**
     * 停止对讲，并撤掉还没处理的音量消息
     */
    public synchronized void stop(Handler handler) {
        // stopRecording only clears the flag: the thread ends after its current read and releases
        // the recorder itself, so the mic may still be held when stop returns.
        if (recordThread != null) {
            recordThread.stopRecording();
            // Cleared at once so a new start can begin a new thread while the old one is still
            // finishing.
            recordThread = null;
        }
        if (handler != null) {
            // Drops levels queued before stop; the lock in the loop keeps new ones from being sent
            // afterwards.
            handler.removeMessages(MSG_LEVEL);
        }
    }

    //音量：PCM 的均方根换成分贝，再换成 0-10000
    private static int level(byte[] pcm, int length) {
        // Little-endian 16-bit samples; an odd trailing byte is ignored.
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            // Low byte taken unsigned, high byte keeps its sign: bytes 0x00, 0x80 give -32768.
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // sample * sample is int arithmetic; at most 32768² = 1073741824, which still fits in
            // an int.
            sum += sample * sample;
        }
        double mean = sum / samples;
        // Also keeps log10(0) = -Infinity out of the result for pure silence.
        if (mean < 1) {
            return 0;
        }
        double db = 10 * Math.log10(mean);
        // E.g. mean 1,000,000 is 60 dB, giving 60 * 10000 / 90 = 6666.
        int level = (int) (db * MAX_LEVEL / MAX_DB);
        // A full-scale square wave is about 90.3 dB, giving 10033, clamped to 10000.
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    //录制线程
    class RecordThread extends Thread {
        private final int sessionId;
        private final DeviceAPI deviceAPI;
        private final Handler handler;
        private volatile boolean running = true;

        RecordThread(int sessionId, DeviceAPI deviceAPI, Handler handler) {
            this.sessionId = sessionId;
            this.deviceAPI = deviceAPI;
            this.handler = handler;
        }

        void stopRecording() {
            running = false;
        }

        @Override
        public void run() {
            // 640 bytes per frame.
            int frameBytes = FRAME_SAMPLES * 2;
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // At least four frames (2560 bytes), so the recorder keeps buffering while a frame is
            // encoded and sent.
            int bufferSize = Math.max(minBufferSize, frameBytes * 4);
            AudioRecord audioRecord = null;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // On failure the finally block still releases the recorder.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.d(TAG, "AudioRecord init failed");
                    return;
                }
                audioRecord.startRecording();
                byte[] pcm = new byte[frameBytes];
                // G.711a uses one byte per sample, so 320 of these 640 bytes are enough for one
                // frame.
                byte[] g711 = new byte[frameBytes];
                while (running) {
                    //读满一帧
                    int read = 0;
                    // read may return fewer bytes than asked for; loop until a whole frame, since
                    // the encoder is always given frameBytes.
                    while (running && read < frameBytes) {
                        int len = audioRecord.read(pcm, read, frameBytes - read);
                        if (len < 0) {
                            Log.d(TAG, "AudioRecord read error:" + len);
                            return;
                        }
                        read += len;
                    }
                    // A partial frame left at stop is dropped, not sent.
                    if (!running) {
                        break;
                    }
                    // A frame that encodes to nothing is not sent, but its level is still
                    // reported.
                    int encoded = deviceAPI.PCM2G711a(pcm, frameBytes, g711, g711.length, 0);
                    if (encoded > 0) {
                        deviceAPI.sendAudio(sessionId, g711, encoded);
                    }

                    Message message = handler.obtainMessage(MSG_LEVEL);
                    message.arg1 = level(pcm, frameBytes);
                    //与 stop 同一把锁，stop 之后不再发音量
                    synchronized (AudioRecorderHelper.this) {
                        if (running) {
                            handler.sendMessage(message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Null when the constructor threw.
                if (audioRecord != null) {
                    try {
                        // stop() throws IllegalStateException on a recorder that isn't
                        // initialized; the check and the catch let release run either way.
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioRecord.release();
                }
            }
        }
    }
}
