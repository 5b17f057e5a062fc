/*
 * Writes 16-bit PCM sine tones and wraps them in WAV files, and collects every buffer the shadow
 * AudioTrack reports as written, so tests can compare the engine's output with its input.
 * Collection is synchronized because writes arrive while the test thread polls size() and reads
 * samples(); waitFor polls size() until enough bytes arrive. db and peak measure the collected
 * samples.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioTrack;

// Test audio: WAV tones written by the tests, and what the engine writes to the AudioTrack.
public class Sounds implements ShadowAudioTrack.OnAudioDataWrittenListener {

	// 1 s of a 1 kHz sine (half of full scale), 44.1 kHz mono, made with: lame -b 64 -m m tone1k.wav tone1k.mp3
	public static final File MP3 = new File("src/test/data/tone1k.mp3");

	/**
	 * Every byte written since listen(), in write order; it is never cleared, so callers take
	 * offsets from size().
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public static Sounds listen() {
		Sounds s = new Sounds();
		// Stays registered until the caller removes it.
		ShadowAudioTrack.addAudioDataListener(s);
		return s;
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		bytes.write(data, 0, data.length);
	}

	public synchronized int size() {
		return bytes.size();
	}

	/**
	 * Copies under the lock and converts outside it, so writes wait only for the copy; an odd
	 * trailing byte is dropped.
	 */
	public short[] samples() {
		byte[] b;
		synchronized (this) {
			b = bytes.toByteArray();
		}
		short[] s = new short[b.length / 2];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	// waits until the engine has written at least n bytes
	public short[] waitFor(int n) throws InterruptedException {
		// Gives up after 5 s and returns what is there, so a caller must check the length or the
		// contents.
		for (long end = System.currentTimeMillis() + 5000; size() < n && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		return samples();
	}

	public static byte[] sine(int frames, int channels, int rate, double hz, double amp) {
		ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			for (int c = 0; c < channels; c++) {
				// Every channel of a frame gets the same sample; amp 0.5 peaks at round(0.5 *
				// 32767) = 16384.
				b.putShort((short)Math.round(amp * 32767 * Math.sin(2 * Math.PI * hz * i / rate)));
			}
		}
		return b.array();
	}

	public static File wav(File file, int rate, int channels, byte[] data) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header: the RIFF size is 36 plus the data, and the fmt chunk is 16 bytes.
		h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1 is PCM; the byte rate is rate * channels * 2, e.g. 88200 for 44.1 kHz mono.
		h.putShort((short)1).putShort((short)channels).putInt(rate).putInt(rate * channels * 2);
		// Block align is the bytes of one frame, at 16 bits per sample.
		h.putShort((short)(channels * 2)).putShort((short)16).put("data".getBytes()).putInt(data.length);
		FileOutputStream out = new FileOutputStream(file);
		out.write(h.array());
		out.write(data);
		out.close();
		return file;
	}

	public static File tone(File file, double secs, double hz, double amp) throws IOException {
		// Mono at 44.1 kHz; secs is cut to whole frames, e.g. 0.3 s gives 13230.
		return wav(file, 44100, 1, sine((int)(44100 * secs), 1, 44100, hz, amp));
	}

	// level in dB full scale of one channel, from frame 'from' on
	public static double db(short[] s, int channels, int channel, int from) {
		double sum = 0;
		int n = 0;
		// Steps over the other channels; from counts frames, not samples.
		for (int i = from * channels + channel; i < s.length; i += channels, n++) {
			sum += (double)s[i] * s[i];
		}
		// Mean square against 32768 squared, so a 0.5 sine gives about -9.0; an empty range leaves
		// n at 0 and gives NaN.
		return 10 * Math.log10(sum / n / (32768.0 * 32768.0));
	}

	public static int peak(short[] s) {
		int p = 0;
		for (short v : s) {
			// abs is taken on an int, so -32768 gives 32768, which lets callers tell clipping at
			// the negative end.
			p = Math.max(p, Math.abs(v));
		}
		return p;
	}
}
