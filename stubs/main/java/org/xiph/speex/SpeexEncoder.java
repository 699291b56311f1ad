// Stand-in for the Speex codec (the registry serves no Speex library): a plain stand-in that lets
// SpeexImpl run; a frame's packet is its 16-bit PCM samples, little-endian, not compressed.
package org.xiph.speex;

/** Turns frames of narrowband (8 kHz, mono) samples into packets. */
public class SpeexEncoder {
    private final int frameSize;

    public SpeexEncoder(int sampleRate) {
        frameSize = sampleRate / 50;
    }

    /** Samples in one frame (20 ms). */
    public int getFrameSize() {
        return frameSize;
    }

    public byte[] encode(short[] frame) {
        byte[] packet = new byte[frame.length * 2];
        for (int i = 0; i < frame.length; i++) {
            packet[2 * i] = (byte) frame[i];
            packet[2 * i + 1] = (byte) (frame[i] >> 8);
        }
        return packet;
    }
}
