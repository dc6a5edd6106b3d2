/*
 * Sends push-subscription commands as JSON over HTTP POST. sendCommand starts a new thread for
 * each call; the thread stamps the current time, builds the body with buildJson and posts it to
 * serverUrl. If a 200 reply has RET -103, the thread stores the server's UTCT and sends the same
 * command again. That stored time is shared between threads: buildJson uses it once in place of
 * the local time and then clears it.
 */
package com.torbemex.ppcs_api;

import android.app.Fragment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PushCommandSender extends Fragment
{

    /**
     * When false, a command is still built and logged, but nothing is posted.
     */
    private boolean enabled = true;

    public String logTag = "AiPN";
    String serverUrl; // the push server, from the PUSH_SERVER_URL setting (DpsTokenManager.init)
    private final String[] appIds = { "PUSH_APP_ID_01", "PUSH_APP_ID_02",
            "PUSH_APP_ID_03", "PUSH_APP_ID_04", "PUSH_APP_ID_05",
            "PUSH_APP_ID_06", "PUSH_APP_ID_07", "PUSH_APP_ID_08",
            "PUSH_APP_ID_09", "PUSH_APP_ID_10" };

    /**
     * Holds the server's UTCT text from a -103 reply, for use by the next buildJson call only.
     */
    private String overrideUtcTime;
    private List<String> pendingList = new ArrayList<String>();

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
     * with the platform default charset. Any exception is logged and the method returns null.
     */
    public String readStream(InputStream is)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1)
            {
                bos.write(buffer, 0, len);
            }
            bos.close();
            is.close();

            return new String(bos.toByteArray());
        }
        catch (Exception ex)
        {
            Log.e(DpsTokenManager.prefsName, ex.toString());
            return null;
        }
    }

    /**
     * Every body has ACT, Token, AG, APPName and UTCT. Subscribe adds DID, CH, SubKey and DevName,
     * UnSubscribe adds DID and CH, and other actions such as EnablePush get only the common
     * fields. UTCT is "0x" plus the upper-cased hex time, so hexUtc "ff" gives "0xFF", unless a
     * server time is waiting.
     */
    public String buildJson(String action, String hexUtc, String did, String token, String channel)
    {
        JSONObject jsonObject = new JSONObject();

        String utcTime = overrideUtcTime == null ? ("0x" + hexUtc.toUpperCase()) : overrideUtcTime;
        // Clearing the field here makes a server time apply to one request only.
        if (overrideUtcTime != null) overrideUtcTime = null;

        if (action.equals("Subscribe"))
        {
            try
            {
                jsonObject.put("DID", did);
                jsonObject.put("CH", DpsTokenManager.channelNo);
                jsonObject.put("SubKey", DpsTokenManager.Subkey);
                jsonObject.put("DevName", "AI测试推送摄像机");
            }
            catch (Exception e)
            {
            }
        }
        else if (action.equals("UnSubscribe"))
        {
            try
            {
                jsonObject.put("DID", did);
                jsonObject.put("CH", DpsTokenManager.channelNo);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            jsonObject.put("ACT", action);
            jsonObject.put("Token", token);
            jsonObject.put("AG",channel);
            jsonObject.put("APPName", DpsTokenManager.prefsName);
            jsonObject.put("UTCT", utcTime);
        }
        catch (Exception e)
        {
        }

        return jsonObject.toString();
    }

    // do HttpPost
    public void sendCommand(final String action, final String did, final String token, final String channel)
    {
        // Returns at once, because the request runs on its own thread; callers get no result, and
        // several commands can be in flight together.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                Date date = new Date();
                // Dividing epoch milliseconds by 1000 gives whole seconds, formatted as lower-case
                // hex.
                String hexUtc = String.format("%x", date.getTime() / 1000);
                String json = buildJson(action, hexUtc, did, token, channel);
                Log.v(logTag, json);

                if (enabled)
                {
                    try
                    {
                        // Content-Length is the byte count of the encoded body, which can differ
                        // from the string length for non-ASCII text such as DevName.
                        byte[] data = json.getBytes();
                        URL url = new URL(serverUrl);

                        HttpURLConnection urlCon =
                                (HttpURLConnection) url.openConnection();
                        urlCon.setRequestMethod("POST");
                        urlCon.setRequestProperty("Charset", "UTF-8");
                        urlCon.setRequestProperty("Content-Type", "application/json");
                        urlCon.setRequestProperty("Content-Length", String.valueOf(data.length));
                        urlCon.setDoOutput(true);
                        urlCon.setDoInput(true);
                        urlCon.setUseCaches(false);

                        OutputStream os = urlCon.getOutputStream();
                        os.write(data);
                        os.close();

                        int status = urlCon.getResponseCode();

                        // Only a 200 status has its body read and checked; any other status is
                        // only logged.
                        if (status == 200)
                        {
                            InputStream is = urlCon.getInputStream();
                            String body = readStream(is);
                            try
                            {
                                // A body that is null, is not JSON or has no RET throws here and
                                // is printed, and the command is not resent.
                                JSONObject jsonRet = new JSONObject(body);
                                int ret = jsonRet.getInt("RET");
                                // server rejected the timestamp: retry with the server's time
                                if (ret == -103)
                                {
                                    // Set before the recursive call so that the new thread's
                                    // buildJson uses it.
                                    overrideUtcTime = jsonRet.getString("UTCT");
                                    sendCommand(action, did, token, channel);
                                }
                            }
                            catch (Exception exx)
                            {
                                exx.printStackTrace();
                            }
                            Log.v(logTag, body);
                        }
                        else
                        {
                            Log.v(logTag, "####error");
                        }
                        urlCon.disconnect();
                    }
                    catch (IOException e)
                    {
                        // Connection and I/O failures are printed, and the command is not resent.
                        e.printStackTrace();
                    }
                }
                Log.v(logTag, "sendCommand end.");

                super.run();
            }

        };
        t.start();
    }
}
