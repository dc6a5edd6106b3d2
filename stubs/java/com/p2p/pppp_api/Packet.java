// Stand-in for the PPCS library's Packet helper: frames a JSON command for channel 1.
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A command package is {@code "CMD\0"} (4 bytes), the JSON length (4 bytes, big-endian), then the
 * JSON text in UTF-8. Channel 1 also carries raw G.711 audio frames; the camera stand-in tells
 * them apart by this leading magic.
 */
public class Packet {
    public static final byte[] MAGIC = {'C', 'M', 'D', 0};

    public static byte[] writeDataPackage(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(MAGIC.length + 4 + text.length);
        buffer.put(MAGIC);
        buffer.putInt(text.length);
        buffer.put(text);
        return buffer.array();
    }
}
