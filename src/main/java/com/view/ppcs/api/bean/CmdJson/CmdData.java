/*
 * Defines the JSON message shapes used with a device: a set of command-name strings plus nested
 * holder classes for requests, replies and feature settings (LED times, lock, TF card, picture,
 * alarm, file listing). Every holder has a cmd field, so each message carries its own command
 * name, and the constants give the strings to put there or compare against. When Gson maps these
 * objects, field names serve as the JSON keys, and only Response renames some with
 * @SerializedName. No holder has logic or validation: accessors read or write fields directly, so
 * unset ints stay 0 and unset strings and lists stay null.
 */
package com.view.ppcs.api.bean.CmdJson;

import com.google.gson.annotations.SerializedName;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.bean.WifiInfo;

import java.util.List;

/**
 * The nested classes are not static, so Java code outside CmdData must build them through an
 * instance, as in new CmdData().new Request().
 */
public class CmdData {
	/**
	 * The values are case-sensitive and their casing is not uniform: searchWiFiList and
	 * updateLockPwd start in lower case while every other value starts in upper case, so copy a
	 * value instead of retyping it.
	 */
	public static String CMD_OPENVIDEO = "OpenVideo";
	public static String CMD_PTZ = "SetPtz";
	public static String CMD_H_FLIP = "LevelFlip";
	public static String CMD_V_FLIP = "VerticalFlip";
	public static String CMD_GETDEVINFO = "GetDevInfo";
	public static String CMD_Light ="SetLight";
	public static String CMD_Led ="SetLed";
	public static String CMD_GET_ALARMINFO ="GetAlarmInfo";
	public static String CMD_SET_ALARMINFO ="SetAlarmInfo";
	public static String CMD_FOTMAT_CARD = "FormatCard";
	public static String CMD_GET_DEV_VIDEOINFO = "GetDevVideoInfo";
	public static String CMD_SET_DEV_VIDEOINFO = "SetDevVideoInfo";
	public static String CMD_GETDEVTF = "GetDevTfParam";
	public static String CMD_SETDEVTF = "SetDevTfParam";
	public static String CMD_OPEN_AUDIO = "OpenAudio";
	public static String CMD_SERACHWIFI = "searchWiFiList";
	public static String CMD_OPENWIFI = "OpenWifi";
	public static String CMD_GET_DEV_TFVIDEO_LIST = "GetTfVideoList";
	public static String CMD_GET_LEDINFO = "GetLedInfo";
	public static String CMD_SET_LEDINFO = "SetLedInfo";
	public static String CMD_PLAYBACK_FILE = "PlaybackFile";
	public static String CMD_DELETE_FILE = "DeleteTfFile";
	public static String CMD_DOWNLOAD_FILE = "DownloadFile";
	public static String CMD_OPEN_LOCK_VIDEO = "OpenLockVideo";
	public static String CMD_OPEN_LOCK ="OpenLock";
	public static String CMD_UPDATE_ACC_PWD ="ModifyPwd";
	public static String CMD_UPDATE_LOCK_PWD ="updateLockPwd";
	public static String CMD_LOGIN = "LoginDev";
	public static String CMD_APPINITDVE = "AppointDev";
	/**
	 * Outgoing command body: cmd names the command and the other fields are its parameters, so one
	 * message usually fills only some of them. Under Gson's default settings unset ints are still
	 * written as 0, while null strings are left out of the JSON.
	 */
	public class Request {
		private int stream;
		private String cmd;
		/**
		 * Fields without private can also be reached directly from classes in this package,
		 * bypassing the accessors; Gson's reflection treats private and package-private fields
		 * alike.
		 */
		int value;
		int pos;
		String patch;
		private String pwd;
		private String sid;
		int state;
		int zone;
		int time;
		int userid;
		int lightstatus;
		int ledstatus;
		String wifiPwd;
		public String getCmd() {
			return cmd;
		}
		public int getLedstatus() {
			return ledstatus;
		}
		public int getLightstatus() {
			return lightstatus;
		}
		public String getPatch() {
			return patch;
		}
		public int getPos() {
			return pos;
		}
		public String getPwd() {
			return pwd;
		}
		public String getSid() {
			return sid;
		}
		public int getState() {
			return state;
		}
		public int getStream() {
			return stream;
		}
		public int getTime() {
			return time;
		}
		public int getUserid() {
			return userid;
		}
		public int getValue() {
			return value;
		}
		public String getWifiPwd() {
			return wifiPwd;
		}
		public int getZone() {
			return zone;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setLedstatus(int ledstatus) {
			this.ledstatus = ledstatus;
		}
		public void setLightstatus(int lightstatus) {
			this.lightstatus = lightstatus;
		}
		public void setPatch(String patch) {
			this.patch = patch;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
		public void setSid(String sid) {
			this.sid = sid;
		}
		public void setState(int state) {
			this.state = state;
		}
		public void setStream(int stream) {
			this.stream = stream;
		}
		public void setTime(int time) {
			this.time = time;
		}
		public void setUserid(int userid) {
			this.userid = userid;
		}
		public void setValue(int value) {
			this.value = value;
		}
		public void setWifiPwd(String wifiPwd) {
			this.wifiPwd = wifiPwd;
		}
		public void setZone(int zone) {
			this.zone = zone;
		}
	}
	
	/**
	 * Reply read from JSON. Any key missing from the reply leaves its field at the Java default: 0
	 * for result, connectNum, state and haspwd, and null for every string and for value.
	 */
	public class Response {
		
		@SerializedName("4G")
		private String i4G;
		@SerializedName("4Gssid")
		private String i4Gssid;
		@SerializedName("4Gsig")
		private String i4Gsig;
		@SerializedName("4Gpwd")
		private String i4Gpwd;
		/**
		 * The key "4GCallAddr" maps to callAddr, which drops the i4G prefix its neighbours use, so
		 * its accessors are getCallAddr and setCallAddr.
		 */
		@SerializedName("4GCallAddr")
		private String callAddr;
		private String cmd;
		private String id;
		private String ver;
		private int result;
		private String ip;
		private int connectNum;
		/**
		 * Gson expects value as a JSON array of objects with ssid and sig keys and builds one
		 * WifiInfo per element; if the key is absent the list stays null, so check it before
		 * iterating.
		 */
		private List<WifiInfo> value;
		private String wifissid;
		private String wifisig;
		private int state;
		private String wifipwd;
		private String did;
		/**
		 * lightstatus and ledstatus are strings here but ints in Request, so copying a status
		 * between the two classes needs an explicit conversion.
		 */
		private String lightstatus;
		private String ledstatus;
		private int haspwd;
		public String getCallAddr() {
			return callAddr;
		}
		public String getCmd() {
			return cmd;
		}
		public int getConnectNum() {
			return connectNum;
		}
		public String getDid() {
			return did;
		}
		public int getHaspwd() {
			return haspwd;
		}
		public String getI4G() {
			return i4G;
		}
		public String getI4Gpwd() {
			return i4Gpwd;
		}
		public String getI4Gsig() {
			return i4Gsig;
		}
		public String getI4Gssid() {
			return i4Gssid;
		}
		public String getId() {
			return id;
		}
		public String getIp() {
			return ip;
		}
		
		public String getLedstatus() {
			return ledstatus;
		}
		public String getLightstatus() {
			return lightstatus;
		}
		public int getResult() {
			return result;
		}
		public int getState() {
			return state;
		}
		public List<WifiInfo> getValue() {
			return value;
		}
		public String getVer() {
			return ver;
		}
		public String getWifipwd() {
			return wifipwd;
		}
		public String getWifisig() {
			return wifisig;
		}
		public String getWifissid() {
			return wifissid;
		}
		public void setCallAddr(String callAddr) {
			this.callAddr = callAddr;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setConnectNum(int connectNum) {
			this.connectNum = connectNum;
		}
		public void setDid(String did) {
			this.did = did;
		}
		public void setHaspwd(int haspwd) {
			this.haspwd = haspwd;
		}
		public void setI4G(String i4g) {
			i4G = i4g;
		}
		public void setI4Gpwd(String i4gpwd) {
			i4Gpwd = i4gpwd;
		}
		public void setI4Gsig(String i4gsig) {
			i4Gsig = i4gsig;
		}
		public void setI4Gssid(String i4gssid) {
			i4Gssid = i4gssid;
		}
		public void setId(String id) {
			this.id = id;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public void setLedstatus(String ledstatus) {
			this.ledstatus = ledstatus;
		}
		public void setLightstatus(String lightstatus) {
			this.lightstatus = lightstatus;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public void setState(int state) {
			this.state = state;
		}
		public void setValue(List<WifiInfo> value) {
			this.value = value;
		}
		public void setVer(String ver) {
			this.ver = ver;
		}
		public void setWifipwd(String wifipwd) {
			this.wifipwd = wifipwd;
		}
		public void setWifisig(String wifisig) {
			this.wifisig = wifisig;
		}
		public void setWifissid(String wifissid) {
			this.wifissid = wifissid;
		}	
	}

	/**
	 * Holds cmd, an int control and two time strings kept exactly as given: no setter parses
	 * starttime or endtime, checks their format, or checks that one comes before the other.
	 */
	public class LedInfo{
		String cmd;
		String starttime;
		String endtime;
		int control;
		public String getCmd() {
			return cmd;
		}
		public int getControl() {
			return control;
		}
		public String getEndtime() {
			return endtime;
		}
		public String getStarttime() {
			return starttime;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setControl(int control) {
			this.control = control;
		}
		public void setEndtime(String endtime) {
			this.endtime = endtime;
		}
		public void setStarttime(String starttime) {
			this.starttime = starttime;
		}
	}

	/**
	 * Carries four password fields (pwd, lockpwd, oldpwd, newpwd) as plain strings next to the int
	 * value, result and state. Each setter stores its argument directly, so nothing here checks
	 * that newpwd differs from oldpwd.
	 */
	public class Lock{
		String cmd;
		int value;
		int result;
		String pwd;
		int state;
		String lockpwd;
		String oldpwd;
		String newpwd;
		public String getCmd() {
			return cmd;
		}
		
		public String getLockpwd() {
			return lockpwd;
		}
		public String getNewpwd() {
			return newpwd;
		}
		public String getOldpwd() {
			return oldpwd;
		}
		public void setNewpwd(String newpwd) {
			this.newpwd = newpwd;
		}
		public void setOldpwd(String oldpwd) {
			this.oldpwd = oldpwd;
		}
		public String getPwd() {
			return pwd;
		}
		public int getResult() {
			return result;
		}
		public int getState() {
			return state;
		}
		public int getValue() {
			return value;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setLockpwd(String lockpwd) {
			this.lockpwd = lockpwd;
		}
		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public void setState(int state) {
			this.state = state;
		}
		/**
		 * The parameter is named valueLock, but it is stored in value, which is also the JSON key
		 * Gson uses for it.
		 */
		public void setValue(int valueLock) {
			this.value = valueLock;
		}
		
	}
	/**
	 * All size and setting fields are ints. totalSpace and freeSpace therefore hold at most
	 * Integer.MAX_VALUE (2147483647) in whatever unit the JSON uses, and Gson throws when it
	 * parses a larger number into an int field.
	 */
	public class DevTfInfo{
		
		int state;
		int totalSpace;
		int freeSpace;
		int videoRes;
		int audio;
		int openRes;
		int alarmRes;
		int loopRes;
		int videoCycle;
		String cmd;
		public int getAlarmRes() {
			return alarmRes;
		}
		public int getAudio() {
			return audio;
		}
		public String getCmd() {
			return cmd;
		}
		public int getFreeSpace() {
			return freeSpace;
		}
		public int getLoopRes() {
			return loopRes;
		}
		public int getOpenRes() {
			return openRes;
		}
		public int getState() {
			return state;
		}
		public int getTotalSpace() {
			return totalSpace;
		}
		public int getVideoCycle() {
			return videoCycle;
		}
		public int getVideoRes() {
			return videoRes;
		}
		public void setAlarmRes(int alarmRes) {
			this.alarmRes = alarmRes;
		}
		public void setAudio(int audio) {
			this.audio = audio;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setFreeSpace(int freeSpace) {
			this.freeSpace = freeSpace;
		}
		public void setLoopRes(int loopRes) {
			this.loopRes = loopRes;
		}
		public void setOpenRes(int openRes) {
			this.openRes = openRes;
		}
		public void setState(int state) {
			this.state = state;
		}
		public void setTotalSpace(int totalSpace) {
			this.totalSpace = totalSpace;
		}
		public void setVideoCycle(int videoCycle) {
			this.videoCycle = videoCycle;
		}
		public void setVideoRes(int videoRes) {
			this.videoRes = videoRes;
		}
	}
	
	/**
	 * The picture settings and rate and stream are plain ints with no range enforced here, so a
	 * value set by the caller or read from the device passes through unchanged.
	 */
	public class DevVideoInfo{
		int brightness;
		String cmd;
		int contrast;
		int hue;
		int rate;
		int saturation;
		int state;
		int stream;
		public int getBrightness() {
			return brightness;
		}
		public String getCmd() {
			return cmd;
		}
		public int getContrast() {
			return contrast;
		}
		public int getHue() {
			return hue;
		}
		public int getRate() {
			return rate;
		}
		public int getSaturation() {
			return saturation;
		}
		public int getState() {
			return state;
		}
		public int getStream() {
			return stream;
		}
		public void setBrightness(int brightness) {
			this.brightness = brightness;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setContrast(int contrast) {
			this.contrast = contrast;
		}
		public void setHue(int hue) {
			this.hue = hue;
		}
		public void setRate(int rate) {
			this.rate = rate;
		}
		public void setSaturation(int saturation) {
			this.saturation = saturation;
		}
		public void setState(int state) {
			this.state = state;
		}
		public void setStream(int stream) {
			this.stream = stream;
		}
	}
	
	/**
	 * Mixes int settings (time, audio, osd, putalarm, sensitivity, goptime) with starttime and
	 * endtime held as unparsed strings; nothing here relates time or goptime to the start and end
	 * strings.
	 */
	public class AlarmInfo {
		String cmd ;
		int time ;
		int audio;
		int osd;
		int putalarm;
		int sensitivity;
		String starttime;
		String endtime;
		int goptime;

		public int getAudio() {
			return audio;
		}

		public String getCmd() {
			return cmd;
		}

		public String getEndtime() {
			return endtime;
		}

		public int getGoptime() {
			return goptime;
		}

		public int getOsd() {
			return osd;
		}

		public int getPutalarm() {
			return putalarm;
		}

		public int getSensitivity() {
			return sensitivity;
		}

		public String getStarttime() {
			return starttime;
		}

		public int getTime() {
			return time;
		}

		public void setAudio(int audio) {
			this.audio = audio;
		}

		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		public void setEndtime(String endtime) {
			this.endtime = endtime;
		}

		public void setGoptime(int goptime) {
			this.goptime = goptime;
		}

		public void setOsd(int osd) {
			this.osd = osd;
		}

		public void setPutalarm(int putalarm) {
			this.putalarm = putalarm;
		}

		public void setSensitivity(int sensitivity) {
			this.sensitivity = sensitivity;
		}

		public void setStarttime(String starttime) {
			this.starttime = starttime;
		}

		public void setTime(int time) {
			this.time = time;
		}

	}
	
	/**
	 * Paged listing. page, count and allCount are copied from the JSON as sent and are never
	 * compared with value.size(), and value stays null when its key is missing.
	 */
	public class DevTFVideoList {
		int allCount;
		int count;
		int result;
		String cmd;
		int page;
		List<VideoFile> value;
		public int getAllCount() {
			return allCount;
		}
		public String getCmd() {
			return cmd;
		}
		public int getCount() {
			return count;
		}
		public int getPage() {
			return page;
		}
		public int getResult() {
			return result;
		}
		public List<VideoFile> getValue() {
			return value;
		}
		public void setAllCount(int allCount) {
			this.allCount = allCount;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public void setPage(int page) {
			this.page = page;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public void setValue(List<VideoFile> value) {
			this.value = value;
		}
		
		
	}
}
