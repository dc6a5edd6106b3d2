// Stand-in for the sy_scc library's download framing: channel-3 bytes back into CallbackFunForDownVideoData calls.
package com.view.ppcs.shadows;

import com.view.ppcs.api.DeviceAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera sends a download on channel 3 as packets: {@code "DWN\0"}, the userid of the
 * DownloadFile request (4 bytes, big-endian), the packet index (4 bytes BE: 0, 1, 2... for data,
 * -1000 for the last packet), the data length (4 bytes BE), the data. The bytes DownloadHelper
 * reads come to sccDownVideoData in pieces of any size; they are gathered per DID and each
 * complete packet makes one call
 * {@code CallbackFunForDownVideoData(did, data, length, index, 0, index, userid, 0)}: the data
 * array holds exactly the packet's data, DownloadHelper.onDownloadData gets the userid as its
 * handle and the index as its end marker (-1000).
 */
final class DownloadFraming {
    static final byte[] MAGIC = {'D', 'W', 'N', 0};

    private static final int HEADER_LENGTH = MAGIC.length + 12;
    private static final int MAX_DATA_LENGTH = 1024 * 1024;

    /** Bytes of an unfinished packet, per DID. */
    private final Map<String, byte[]> pending = new HashMap<String, byte[]>();

    int take(DeviceAPI api, String did, byte[] data, int length) {
        if (did == null || data == null || length <= 0) {
            return -1;
        }
        byte[] buf;
        synchronized (pending) {
            byte[] old = pending.remove(did);
            int oldLength = old == null ? 0 : old.length;
            buf = new byte[oldLength + Math.min(length, data.length)];
            if (old != null) {
                System.arraycopy(old, 0, buf, 0, oldLength);
            }
            System.arraycopy(data, 0, buf, oldLength, buf.length - oldLength);
        }
        int pos = 0;
        while (true) {
            int start = indexOfMagic(buf, pos);
            if (start < 0) {
                // keeps a tail that may be the start of the next magic
                pos = Math.max(pos, buf.length - (MAGIC.length - 1));
                break;
            }
            pos = start;
            if (buf.length - pos < HEADER_LENGTH) {
                break;
            }
            int userId = getInt(buf, pos + 4);
            int index = getInt(buf, pos + 8);
            int size = getInt(buf, pos + 12);
            if (size < 0 || size > MAX_DATA_LENGTH) {
                pos++;
                continue;
            }
            if (buf.length - pos - HEADER_LENGTH < size) {
                break;
            }
            byte[] packetData = new byte[size];
            System.arraycopy(buf, pos + HEADER_LENGTH, packetData, 0, size);
            pos += HEADER_LENGTH + size;
            api.CallbackFunForDownVideoData(did, packetData, size, index, 0, index, userId, 0);
        }
        if (pos < buf.length) {
            byte[] rest = new byte[buf.length - pos];
            System.arraycopy(buf, pos, rest, 0, rest.length);
            synchronized (pending) {
                pending.put(did, rest);
            }
        }
        return 0;
    }

    private static int getInt(byte[] buf, int at) {
        return ((buf[at] & 0xff) << 24) | ((buf[at + 1] & 0xff) << 16)
                | ((buf[at + 2] & 0xff) << 8) | (buf[at + 3] & 0xff);
    }

    private static int indexOfMagic(byte[] buf, int from) {
        for (int i = from; i <= buf.length - MAGIC.length; i++) {
            int j = 0;
            while (j < MAGIC.length && buf[i + j] == MAGIC[j]) {
                j++;
            }
            if (j == MAGIC.length) {
                return i;
            }
        }
        return -1;
    }
}
