/*
 * Plays WAV tones written on the fly, and a stored MP3, through the bound IPlayerService, then
 * checks the 16-bit samples the engine hands to AudioTrack, which Sounds collects. Tests reach the
 * engine only through the binder: equalizer() sets a mode and band gains, play() starts a file,
 * waits for its bytes and stops it, and gain() turns a tone's output into a gain in dB. setUp
 * saves the parameters before it creates the service, and tearDown stops playback and unregisters
 * the collector.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

// The native engine, through PlayerService and IPlayerService as the app uses them.
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	/**
	 * Holds the WAV files the tests write; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Band centre frequencies in Hz, so index 5 is 1000 Hz and index 2 is 125 Hz.
	 */
	private final long[] hzs = { 32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
	private envWithGEQ env;
	private PlayerService service;
	private IPlayerService player;
	private Sounds out;

	@Before
	public void setUp() throws Exception {
		env = new envWithGEQ(RuntimeEnvironment.getApplication(), 0);
		env.setPlayAllSongs(false);
		// Saved before the service is created, and the service picks up saved values when it is
		// built, as the last test relies on.
		env.saveParameters();
		service = StartApp.device(null);
		player = IPlayerService.Stub.asInterface(service.onBind(null));
		// Starts collecting AudioTrack writes; this buffer grows for the whole test, so the
		// helpers below measure from its size at each start.
		out = Sounds.listen();
	}

	@After
	public void tearDown() throws Exception {
		player.stop();
		// The listener is registered statically on the shadow class, so if it stayed it would keep
		// collecting in later tests.
		ShadowAudioTrack.removeAudioDataListener(out);
	}

	private void equalizer(int mode, int band, double db) throws Exception {
		double[] values = new double[10];
		// A negative band sets all ten gains to db; otherwise only that band gets db and the rest
		// stay 0.
		Arrays.fill(values, band < 0 ? db : 0);
		if (band >= 0) {
			values[band] = db;
		}
		player.setEqualizerMode(mode);
		player.setEqualizerParam(-12, 12, 10, hzs, values);
	}

	// plays a file to its end and returns what the engine wrote for it
	private short[] play(File f, int frames, int channels) throws Exception {
		// Byte count before this song; output is 16-bit, so before / 2 is the index of this song's
		// first sample.
		int before = out.size();
		assertTrue(player.start(f.getPath(), 0, 0, false));
		// Waits for frames * channels * 2 more bytes, e.g. 8820 stereo frames are 35280 bytes;
		// after 5 s it returns whatever there is, which shows up as a shorter array.
		short[] s = out.waitFor(before + frames * channels * 2);
		player.stop();
		return Arrays.copyOfRange(s, before / 2, s.length);
	}

	// gain in dB of a tone (0.1 of full scale) through the engine
	private double gain(double hz) throws Exception {
		File f = Sounds.tone(dir.newFile(), 0.3, hz, 0.1);
		// 0.3 s is 13230 mono frames, and the level is taken from frame 4410 on, past the first
		// 0.1 s; 20 log10(0.1 / sqrt 2), about -23.0 dBFS, is the RMS level of a 0.1 sine, so an
		// unchanged tone gives about 0.
		return Sounds.db(play(f, 13230, 1), 1, 0, 4410) - 20 * Math.log10(0.1 / Math.sqrt(2));
	}

	private static short[] shorts(byte[] b) {
		short[] s = new short[b.length / 2];
		// Little-endian 16-bit PCM, the layout Sounds.sine writes.
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	@Test
	public void aFlatEqualizerPassesSamplesUnchanged() throws Exception {
		byte[] data = Sounds.sine(8820, 2, 44100, 440, 0.5);
		short[] s = play(Sounds.wav(dir.newFile(), 44100, 2, data), 8820, 2);
		// Exact match: with no equalizer call in this test, every sample must come out unchanged.
		assertArrayEquals(shorts(data), s);
	}

	@Test
	public void aRaisedBandLiftsItsToneLessTheBoostAndLeavesADistantOne() throws Exception {
		equalizer(1, 5, 12.0);
		// Mode 1 lowers the whole curve by 5 dB: a 12 dB lift at 1 kHz nets 7, and 125 Hz, three
		// bands away, gets only the -5.
		assertEquals(12.0 - 5.0, gain(1000), 0.3);
		assertEquals(-5.0, gain(125), 0.3);
	}

	@Test
	public void theThreeModesGiveTheirOwnCurves() throws Exception {
		equalizer(0, 5, 12.0);
		// Each gain() plays a fresh tone, so the mode and gains set just before it apply.
		double beauty1k = gain(1000), beauty2k = gain(2000);
		equalizer(1, 5, 12.0);
		double better2k = gain(2000);
		equalizer(2, 5, 12.0);
		double fast1k = gain(1000);
		assertEquals(7.0, beauty1k, 0.3);
		// Mode 0 matches mode 1 at the band itself but must fall off faster, at least 0.15 dB
		// lower one band up at 2 kHz.
		assertTrue(beauty2k + " < " + better2k, beauty2k < better2k - 0.15);
		assertEquals(-0.2, fast1k, 0.3);
	}

	@Test
	public void theNoiseCancelerKeepsOverdrivenPeaksBelowFullScale() throws Exception {
		// All ten bands at +12 dB, with boost 0, drive a 0.5 tone past full scale.
		equalizer(1, -1, 12.0);
		player.eqSetBoost(0.0);
		File f = Sounds.tone(dir.newFile(), 0.1, 1000, 0.5);
		player.setNoiseCanceler(true);
		int peak = Sounds.peak(play(f, 4410, 1));
		// With the canceler on, the peak stays above 0.9 of full scale yet under 32767.
		assertTrue("peak " + peak, peak > 0.9 * 32768 && peak < 32767);
		player.setNoiseCanceler(false);
		// With it off, the output clips: Sounds.peak takes abs on an int, so -32768 counts as
		// 32768, one more than any positive short.
		assertEquals(32768, Sounds.peak(play(f, 4410, 1)));
	}

	@Test
	public void theVolumeScalesEachChannel() throws Exception {
		player.setVolume(0.5, 0.25);
		// The getter must return exactly the values set.
		assertArrayEquals(new double[] { 0.5, 0.25 }, player.getVolume(), 0.0);
		byte[] data = Sounds.sine(4410, 2, 44100, 440, 0.5);
		short[] in = shorts(data);
		short[] s = play(Sounds.wav(dir.newFile(), 44100, 2, data), 4410, 2);
		for (int i = 0; i < in.length; i += 2) {
			// Even indexes are left and odd ones right; the 0.5 tolerance allows for rounding to a
			// short.
			assertEquals(in[i] * 0.5, s[i], 0.5);
			assertEquals(in[i + 1] * 0.25, s[i + 1], 0.5);
		}
	}

	@Test
	public void anMp3PlaysWithItsDurationAndToneThroughTheEqualizer() throws Exception {
		equalizer(1, 5, -12.0);
		int before = out.size();
		assertTrue(player.start(Sounds.MP3.getAbsolutePath(), 0, 0, false));
		// The MP3 holds 1 s, so its duration must come out as 1000 ms within 30.
		assertEquals(1000, player.getDuration(), 30);
		// 1 s of mono output is 44100 samples, or 88200 bytes.
		short[] s = out.waitFor(before + 44100 * 2);
		int crossings = 0;
		// Starts one past this song's first sample so every pair lies inside the song; a 1 kHz
		// tone changes sign twice per cycle, 2000 times in 1 s.
		for (int i = before / 2 + 1; i < s.length; i++) {
			crossings += (s[i - 1] < 0) != (s[i] < 0) ? 1 : 0;
		}
		assertEquals(2000, crossings, 20);
		// Frames 4410 to 39690 leave out the first and last 0.1 s; the expected level is 20
		// log10(0.5 / sqrt 2), about -9.0 dBFS, less the 12 dB cut and mode 1's 5 dB, about -26.0.
		double level = Sounds.db(Arrays.copyOfRange(s, before / 2 + 4410, before / 2 + 39690), 1, 0, 0);
		assertEquals(20 * Math.log10(0.5 / Math.sqrt(2)) - 12.0 - 5.0, level, 0.5);
	}

	@Test
	public void setPosStartsAtTheAskedTime() throws Exception {
		byte[] data = Sounds.sine(22050, 1, 44100, 440, 0.5);
		File f = Sounds.wav(dir.newFile(), 44100, 1, data);
		// 250 ms at 44.1 kHz is frame 11025, so the output from a fresh collector must be exactly
		// the second half of the 22050 frames.
		assertTrue(player.start(f.getPath(), 250, 0, false));
		short[] s = out.waitFor(11025 * 2);
		assertArrayEquals(Arrays.copyOfRange(shorts(data), 11025, 22050), s);
		Thread.sleep(400);
		assertTrue(player.getCurrentPlayTime() >= 250);
	}

	@Test
	public void pauseHoldsThePosition() throws Exception {
		assertTrue(player.start(Sounds.tone(dir.newFile(), 3, 440, 0.5).getPath(), 0, 0, false));
		// Lets playback advance so the held time is above 0.
		Thread.sleep(400);
		player.pause();
		// Waits again so time and size are both read after the pause has taken effect.
		Thread.sleep(400);
		long held = player.getCurrentPlayTime();
		int written = out.size();
		Thread.sleep(10500);	// longer than the 10 s the service waits on a song that does not move
		assertEquals(held, player.getCurrentPlayTime());
		assertEquals(written, out.size());
		assertTrue(held > 0);
		player.unPause();
		Thread.sleep(700);
		assertTrue(player.getCurrentPlayTime() > held);
	}

	@Test
	public void theEndOfTheSongGivesMinusOne() throws Exception {
		assertTrue(player.start(Sounds.tone(dir.newFile(), 0.2, 440, 0.5).getPath(), 0, 0, false));
		assertTrue(player.nowPlayingSong());
		// Polls for up to 3 s for the 0.2 s song to end.
		for (long end = System.currentTimeMillis() + 3000; player.nowPlayingSong() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertFalse(player.nowPlayingSong());
		// After the end, the position reads -1.
		assertEquals(-1, service.streamPCMgetPosition());
	}

	@Test
	public void aMissingOrUndecodableFileDoesNotStart() throws Exception {
		assertFalse(player.start(new File(dir.getRoot(), "none.wav").getPath(), 0, 0, false));
		File junk = dir.newFile("junk.mp3");
		FileOutputStream o = new FileOutputStream(junk);
		// 4096 zero bytes hold no frame a decoder can read.
		o.write(new byte[4096]);
		o.close();
		assertFalse(player.start(junk.getPath(), 0, 0, false));
		assertFalse(player.nowPlayingSong());
	}

	@Test
	public void theServiceHandsTheSavedBoostAndNoiseCancelerToTheEngine() throws Exception {
		// Loads the parameters setUp saved, then changes only the boost and the canceler before
		// saving again.
		env.getParameters();
		env.setEqBoost(2.0);
		env.setNoiseCanceler(false);
		env.saveParameters();
		// A new service reads the saved values when it is created, and player now talks to it.
		player = IPlayerService.Stub.asInterface(StartApp.device(null).onBind(null));
		assertEquals(2.0, player.eqGetBoost(), 0.0);
		equalizer(1, -1, 12.0);
		// With the canceler off, +12 dB on every band still clips the 0.5 tone to 32768, as in the
		// canceler test.
		assertEquals(32768, Sounds.peak(play(Sounds.tone(dir.newFile(), 0.1, 1000, 0.5), 4410, 1)));
	}
}
