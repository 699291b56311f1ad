/*
 * Records the microphone as 8 kHz mono 16-bit PCM on a background thread that Speex-encodes each
 * frame into a file. Plays such a file by decoding it into a temporary WAV file for MediaPlayer.
 * startRecord opens the recorder and output stream and starts the thread. stopRecord clears the
 * volatile isRecord flag, waits for the thread to close the file, then releases the recorder and
 * reports the file. The file is a run of packets, each led by its 2-byte big-endian length, which
 * decodeToWav reads back to the end of the file.
 */
package com.brasalia.mjq.lib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.util.LogUtil;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 基于Speex的录音和播放：录下8kHz单声道PCM，逐帧Speex编码存为文件（每帧前写2字节长度）；
 * 播放时解码成WAV交给MediaPlayer
 */
public class SpeexImpl extends AudioFunc {
	private static final int SAMPLE_RATE = 8000;

	private MediaPlayer mPlayer = null;
	private AudioRecord mAudioRecord;
	private Thread recordThread;
	private volatile boolean isRecord = false;
	private String cacheFileFullName = null;

	@Override
	public int startRecord() {
		// A second start while recording returns 202 and leaves the running recorder and its file
		// untouched.
		if (isRecord) {
			LogUtil.w("Can't start record because Aready recording now");
			return 202;
		}
		cacheFileFullName = FileManager.genRecordFileFullName(AUDIO_ENCODE_TYPE_SPEEX);
		File cacheFile = new File(cacheFileFullName);
		// Creates the audio folder on first use.
		cacheFile.getParentFile().mkdirs();
		try {
			// getMinBufferSize returns a negative error code for unsupported settings. max lifts
			// that, or any small minimum, to 4096 bytes.
			int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Only the encode thread writes to and closes this stream.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
			mAudioRecord.startRecording();
			// This must be set before the thread starts, because encode's loop exits at once while
			// isRecord is false.
			isRecord = true;
			recordThread = new Thread() {
				@Override
				public void run() {
					encode(mAudioRecord, out);
				}
			};
			recordThread.start();
		} catch (Exception e) {
			LogUtil.e(e);
			return 51;
		}
		return 0;
	}

	// reads frames until the recording stops and writes each one's packet, led by its length
	private void encode(AudioRecord record, DataOutputStream out) {
		SpeexEncoder encoder = new SpeexEncoder(SAMPLE_RATE);
		// A frame holds as many samples as the encoder asks for. A short read is copied into a
		// shorter array, so stale samples from the previous read are not encoded.
		short[] frame = new short[encoder.getFrameSize()];
		try {
			while (isRecord) {
				int read = record.read(frame, 0, frame.length);
				// A negative count is an AudioRecord error code and ends the loop. A read of zero
				// writes nothing.
				if (read < 0) {
					break;
				}
				if (read > 0) {
					byte[] packet = encoder.encode(read == frame.length ? frame : Arrays.copyOf(frame, read));
					// A 20-byte packet is written as the bytes 00 14 followed by its 20 bytes.
					// decodeToWav reads the length back with readUnsignedShort.
					out.writeShort(packet.length);
					out.write(packet);
				}
			}
			// Closing flushes the buffer, so the file reaches its full length only when this
			// thread ends. That is why stopRecord joins the thread before checking the length.
			out.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected int stopRecord(RecorderListener recorderListener) {
		// Returns 203 when nothing is recording, for example on a second stop.
		if (mAudioRecord == null || !isRecord) {
			LogUtil.e("AudioRecord is null or state isno't Recording!");
			return 203;
		}
		isRecord = false;
		try {
			// Waits until encode has left its loop and closed the file, before the recorder is
			// stopped and the file is measured.
			recordThread.join();
		} catch (InterruptedException e) {
			LogUtil.e(e);
		}
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		File file = new File(cacheFileFullName);
		// An empty file means no packet was written. It is reported as 51, and the listener is not
		// called.
		if (file.length() <= 0) {
			return 51;
		}
		recorderListener.onRecordComplete(new Result(0), file);
		return 0;
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void startPlaying(final AudioInfo audioInfo, final PlayListerner playListerner) throws Exception {
		// The WAV file sits beside the source, with ".wav" added to its path. It is deleted when
		// playback completes.
		final File wav = new File(audioInfo.filePath + ".wav");
		decodeToWav(new File(audioInfo.filePath), wav);
		mPlayer = new MediaPlayer();
		mPlayer.setDataSource(wav.getPath());
		mPlayer.prepare();
		// getDuration is in milliseconds, so 2500 becomes 2.5 seconds.
		audioInfo.duration = mPlayer.getDuration() / 1000.0f;
		playListerner.onPrepared(new Result(0), audioInfo);
		mPlayer.start();

		// On completion the player is released and the WAV file deleted before the listener is
		// told.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
				wav.delete();
				playListerner.onPlayComplete(new Result(0), audioInfo);
			}
		});
	}

	// decodes the packets into a 16-bit mono WAV file
	private static void decodeToWav(File spx, File wav) throws IOException {
		SpeexDecoder decoder = new SpeexDecoder();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// The loop ends only through EOFException, which readUnsignedShort throws at the end of
		// the file and readFully throws on a cut-short packet. The samples of a cut packet are
		// dropped.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(spx)))) {
			while (true) {
				byte[] packet = new byte[in.readUnsignedShort()];
				in.readFully(packet);
				for (short s : decoder.decode(packet)) {
					// ByteArrayOutputStream.write keeps only the low 8 bits, so writing s and then
					// s >> 8 gives little-endian samples: 0x1234 becomes 34 12.
					pcm.write(s);
					pcm.write(s >> 8);
				}
			}
		} catch (EOFException end) {
			// all packets read
		}
		// The length of this sample data sets the RIFF and data chunk sizes below.
		byte[] data = pcm.toByteArray();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
			out.writeBytes("RIFF");
			// WAV fields are little-endian but DataOutputStream writes big-endian, hence
			// reverseBytes on every field. 36 is the header bytes after this field up to the
			// samples, so 16000 bytes of samples give 16036.
			out.writeInt(Integer.reverseBytes(36 + data.length));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			// Format tag 1 (PCM), then 1 channel.
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			// Byte rate is 8000 samples per second times 2 bytes, which is 16000. Block align 2
			// and 16 bits per sample follow.
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data.length));
			out.write(data);
		}
	}

	@Override
	protected String genPlayFileFullName() {
		return FileManager.genPlayFileFullName(AUDIO_ENCODE_TYPE_SPEEX);
	}
}
