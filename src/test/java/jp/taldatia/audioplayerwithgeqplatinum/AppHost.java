/*
 * Shared setup for the Robolectric tests of the app. Before each test it wipes the app's directory
 * under /sdcard, writes two WAV files and an MP3 into temporary folders, scans them, starts the
 * player service through StartApp and launches the main activity. The helpers then work the UI
 * with taps, touches, menus and dialogs, and most of them idle the looper so that posted work runs
 * before the caller asserts. Other helpers read back what the screen, the latest dialog, the
 * player and the stored settings hold. Audio captured in out is compared with the alpha and bravo
 * sample bytes.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

// The app on the host that StartApp sets up, with three songs, the main screen launched; and the ways
// a user works it: taps, touches, menus and dialogs.
public abstract class AppHost {

	/**
	 * A fresh temporary folder per test holds the sound files.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	protected Application app;
	protected PlayerService service;
	protected IPlayerService player;
	protected ActivityController<AudioPlayerWithGEQplatinum> screen;
	protected AudioPlayerWithGEQplatinum main;
	/**
	 * Captures the audio output. As the helpers use it, size() counts bytes and waitFor takes a
	 * byte count but returns 16-bit samples, so a sample index is a byte position divided by 2.
	 */
	protected Sounds out;
	/**
	 * 16-bit little-endian PCM bytes of the generated tones, the same data that is written into
	 * the WAV files.
	 */
	protected byte[] alpha;
	protected byte[] bravo;

	/**
	 * Collects the directory and, level by level, everything inside it. It then deletes from the
	 * end, so each file goes before the directory that holds it, because a directory is deleted
	 * only when empty. It also resets the activity's static NoMakeCollList, which outlives a
	 * single activity.
	 */
	public static void clean() {
		File[] files = { new File("/sdcard/jp.taldatia.audioplayerwithgeqplatinum") };
		for (int i = 0; i < files.length; i++) {
			File[] in = files[i].listFiles();
			// The loop condition rereads files.length, so entries appended here are visited in
			// turn and their own contents listed. listFiles gives null for a plain file or a
			// missing directory.
			if (in != null && in.length > 0) {
				files = Arrays.copyOf(files, files.length + in.length);
				System.arraycopy(in, 0, files, files.length - in.length, in.length);
			}
		}
		for (int i = files.length - 1; i >= 0; i--) {
			files[i].delete();
		}
		ReflectionHelpers.setStaticField(AudioPlayerWithGEQplatinum.class, "NoMakeCollList", false);
	}

	// Bravo (3 s stereo) and Charlie (the MP3) are scanned first, then Alpha (0.5 s of 1 kHz):
	// their ids are not in the order of their titles
	@Before
	public void setUp() throws Exception {
		// Cleared first so that files an earlier test saved in that directory, such as the user
		// preset file, do not carry over.
		clean();
		app = RuntimeEnvironment.getApplication();
		File first = dir.newFolder(), second = dir.newFolder();
		bravo = Sounds.sine(132300, 2, 44100, 440, 0.3);
		Sounds.wav(new File(first, "Bravo.wav"), 44100, 2, bravo);
		Files.copy(Sounds.MP3.toPath(), new File(first, "Charlie.mp3").toPath());
		alpha = Sounds.sine(22050, 1, 44100, 1000, 0.1);
		Sounds.wav(new File(second, "Alpha.wav"), 44100, 1, alpha);
		MediaScanner.scan(app, first);
		service = StartApp.device(second);
		// onBind is called directly and the binder is resolved by local lookup, so player calls go
		// straight to the service object.
		player = IPlayerService.Stub.asInterface(service.onBind(null));
		out = Sounds.listen();
		screen = StartApp.launch();
		main = screen.get();
	}

	@After
	public void tearDown() throws Exception {
		player.stop();
		Thread.sleep(350);
		player.stop();	// a song that ended just then may have started the next one
		// The activity is taken down before the service. The audio listener is removed last so it
		// stops receiving once this test ends.
		screen.pause().stop().destroy();
		service.onDestroy();
		ShadowAudioTrack.removeAudioDataListener(out);
	}

	protected List<String> titles() {
		// Reads the rows from the adapter of the ListView with id 9 rather than from the drawn
		// views, so rows off screen count too.
		ListAdapter rows = ((ListView)main.findViewById(9)).getAdapter();
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			t.add(((Row)rows.getItem(i)).getTitle());
		}
		return t;
	}

	protected String shown(int id) {
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	protected String presetShown() {
		// The preset name is kept in a private field Str of view 7 and read here by reflection.
		return ReflectionHelpers.getField(main.findViewById(7), "Str");
	}

	protected void command(int id) {
		main.execCommand(id);
		StartApp.idle(100);
		StartApp.idle(0);
	}

	protected void tap(int position) {
		shadowOf((ListView)main.findViewById(9)).performItemClick(position);
		StartApp.idle(100);
		StartApp.idle(0);
	}

	protected void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		StartApp.idle(0);
	}

	static void touch(View v, float x, int... actions) {
		for (int action : actions) {
			long t = SystemClock.uptimeMillis();
			// Each action is a new event stamped with the current uptime, at the given x and
			// halfway down the view.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
		}
	}

	// touches a seek bar where it sets the given share of its range
	static void slide(SeekBar bar, double share) {
		// Maps share onto the track between the paddings: a width of 300 with 10 px padding on
		// each side and a share of 2/3 gives x = 10 + 2/3 × 280 ≈ 196.7.
		float x = bar.getPaddingLeft() + (float)(share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
		touch(bar, x, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	static AlertDialog dialog() {
		// Idles first so that a dialog posted by the last action exists, then returns whichever
		// alert dialog was shown last; callers must fetch it right after the action that opens it.
		StartApp.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.idle(0);
	}

	/**
	 * Walks the tree depth first, parent before children, so get(0) is the first matching view in
	 * layout order.
	 */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup)root).getChildAt(i), type));
			}
		}
		return found;
	}

	// types a name into a dialog's field, then OK
	static void named(AlertDialog d, String name) {
		((EditText)content(d)).setText(name);
		ok(d);
	}

	// in the open sort order dialog: the first key becomes 'key', then OK
	static void sortFirstBy(int key) {
		AlertDialog sort = dialog();
		// Only ACTION_DOWN is sent; that is enough to open the keys dialog, which then becomes the
		// latest dialog.
		touch(views(content(sort), Button.class).get(0), 5, MotionEvent.ACTION_DOWN);
		AlertDialog keys = dialog();
		views(content(keys), RadioButton.class).get(key).setChecked(true);
		ok(keys);
		// The sort dialog was kept in a variable because dialog() would now return the keys
		// dialog.
		ok(sort);
	}

	static View content(AlertDialog d) {
		return shadowOf(d).getView();
	}

	protected void waitForSong(int num) throws Exception {
		// Polls for up to 4 s, idling 20 ms each turn so that UI and service callbacks run. On
		// timeout, the asserts below fail and report the actual song number and play state.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; StartApp.idle(20)) {
			if (player.getCurrentSongNum() == num && player.nowPlayingSong()) {
				return;
			}
		}
		assertEquals(num, player.getCurrentSongNum());
		assertTrue(player.nowPlayingSong());
	}

	// level change in dB of the first song (a 1 kHz tone) as the engine plays it
	protected double alphaGain() throws Exception {
		int before = out.size();
		tap(0);
		// Waits for the whole 0.5 s tone after the bytes already captured, then keeps only the
		// samples of this playback: byte offset before becomes sample index before/2.
		short[] s = out.waitFor(before + alpha.length);
		s = Arrays.copyOfRange(s, before / 2, before / 2 + alpha.length / 2);
		// The tone was made with 0.1 passed to Sounds.sine. Since 0.1/√2 is the RMS of a sine with
		// peak 0.1, about -23.0 dB, a measured -27.7 dB gives a change of -4.7.
		return Sounds.db(s, 1, 0, 4410) - 20 * Math.log10(0.1 / Math.sqrt(2));
	}

	static short[] shorts(byte[] b, int fromFrame, int frames, int channels) {
		short[] s = new short[frames * channels];
		// Reads 16-bit little-endian samples starting at byte fromFrame × channels × 2; for
		// example, frame 100 of stereo starts at byte 400.
		java.nio.ByteBuffer.wrap(b, fromFrame * channels * 2, s.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	static envWithGEQ saved() {
		// A new envWithGEQ rather than the activity's own, so its getters show what getParameters
		// reads back, not what the screen holds in memory.
		envWithGEQ env = new envWithGEQ(RuntimeEnvironment.getApplication(), 0);
		env.getParameters();
		return env;
	}

}
