// Helper for the camera stand-in and the sy_scc shadow: G.711 A-law (ITU-T G.711) encoding and decoding.
package com.view.ppcs.standin;

/**
 * PCM is 16-bit signed, little-endian, as AudioRecord and AudioTrack use it; one A-law byte per
 * sample.
 */
public final class G711 {
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    private G711() {
    }

    public static byte encode(int sample) {
        int value = sample >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < SEGMENT_END.length && value > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment >= SEGMENT_END.length) {
            return (byte) (0x7F ^ mask);
        }
        int alaw = segment << 4;
        alaw |= segment < 2 ? (value >> 1) & 0x0F : (value >> segment) & 0x0F;
        return (byte) (alaw ^ mask);
    }

    public static short decode(byte alaw) {
        int value = (alaw & 0xff) ^ 0x55;
        int t = (value & 0x0F) << 4;
        int segment = (value & 0x70) >> 4;
        if (segment == 0) {
            t += 8;
        } else {
            t += 0x108;
            t <<= segment - 1;
        }
        return (short) ((value & 0x80) != 0 ? t : -t);
    }

    /**
     * Encodes PCM bytes (two per sample) into A-law, as far as both arrays go.
     *
     * @return A-law bytes written
     */
    public static int encode(byte[] pcm, int pcmLength, byte[] alaw, int alawLength) {
        int samples = Math.min(Math.min(pcmLength, pcm.length) / 2, Math.min(alawLength, alaw.length));
        for (int i = 0; i < samples; i++) {
            alaw[i] = encode((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
        }
        return samples;
    }

    /**
     * Decodes A-law bytes into PCM (two bytes per sample), as far as the output array goes.
     *
     * @return PCM bytes written
     */
    public static int decode(byte[] alaw, int alawLength, byte[] pcm) {
        int samples = Math.min(Math.min(alawLength, alaw.length), pcm.length / 2);
        for (int i = 0; i < samples; i++) {
            short sample = decode(alaw[i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return samples * 2;
    }
}
