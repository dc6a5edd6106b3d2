/*
 * Holds the process-wide device list in a static field that screens index into directly.
 * getDevice(String) scans in order and returns the first entry with a matching DID, or null if
 * none matches. removeDevice deletes the database row by DID before removing the list entry, and
 * setDeviceList replaces the list reference rather than copying it.
 */
package com.view.ppcs.api;

import android.content.Context;

import com.view.ppcs.api.db.DeviceDB;

import java.util.ArrayList;
import java.util.List;

public class DeviceManger {
    public static List<Device> deviceList = new ArrayList<>();

    public static List<Device> getDeviceList() {
        return deviceList;
    }

    public static void setDeviceList(List<Device> deviceList) {
        DeviceManger.deviceList = deviceList;
    }

    public Device getDevice(int index) {
        return deviceList.get(index);
    }

    public static Device getDevice(String did) {
        for (Device device : deviceList) {
            if (device.getDid().equals(did)) {
                return device;
            }
        }
        return null;
    }

    public static void removeDevice(Context context, int index) {
        DeviceDB deviceDB = new DeviceDB(context);
        // The index must be valid: an out-of-range index throws in get before the database is
        // touched.
        deviceDB.removeDeviceByUID(deviceList.get(index).getDid());
        deviceList.remove(index);
    }

    public static void removeDevice(Context context, Device device) {
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.removeDeviceByUID(device.getDid());
        deviceList.remove(device);
    }
}
