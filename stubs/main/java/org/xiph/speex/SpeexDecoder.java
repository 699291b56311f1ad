// Stand-in for the Speex codec (the registry serves no Speex library): a plain stand-in that lets
// SpeexImpl run; a packet holds a frame's 16-bit PCM samples, little-endian, not compressed.
package org.xiph.speex;

/** Turns packets back into frames of samples. */
public class SpeexDecoder {
    public short[] decode(byte[] packet) {
        short[] frame = new short[packet.length / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (short) ((packet[2 * i] & 0xff) | (packet[2 * i + 1] << 8));
        }
        return frame;
    }
}
