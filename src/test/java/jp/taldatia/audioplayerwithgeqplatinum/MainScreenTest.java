package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

// The main screen's jobs, through the activity as the app joins it, on the host that StartApp sets up.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Application app;
	private IPlayerService player;
	private AudioPlayerWithGEQplatinum main;
	private Sounds out;
	private byte[] alpha;
	private byte[] bravo;

	public static void clean() {
		File[] files = { new File("/sdcard/jp.taldatia.audioplayerwithgeqplatinum") };
		for (int i = 0; i < files.length; i++) {
			File[] in = files[i].listFiles();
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
		clean();
		app = RuntimeEnvironment.getApplication();
		File first = dir.newFolder(), second = dir.newFolder();
		bravo = Sounds.sine(132300, 2, 44100, 440, 0.3);
		Sounds.wav(new File(first, "Bravo.wav"), 44100, 2, bravo);
		Files.copy(Sounds.MP3.toPath(), new File(first, "Charlie.mp3").toPath());
		alpha = Sounds.sine(22050, 1, 44100, 1000, 0.1);
		Sounds.wav(new File(second, "Alpha.wav"), 44100, 1, alpha);
		MediaScanner.scan(app, first);
		player = IPlayerService.Stub.asInterface(StartApp.device(second).onBind(null));
		out = Sounds.listen();
		main = StartApp.launch();
	}

	@After
	public void tearDown() throws Exception {
		player.stop();
		Thread.sleep(350);
		player.stop();	// a song that ended just then may have started the next one
		ShadowAudioTrack.removeAudioDataListener(out);
	}

	private List<String> titles() {
		ListAdapter rows = ((ListView)main.findViewById(9)).getAdapter();
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			t.add(((Row)rows.getItem(i)).getTitle());
		}
		return t;
	}

	private String shown(int id) {
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	private String presetShown() {
		return ReflectionHelpers.getField(main.findViewById(7), "Str");
	}

	private void command(int id) {
		main.execCommand(id);
		StartApp.idle(100);
		StartApp.idle(0);
	}

	private void tap(int position) {
		shadowOf((ListView)main.findViewById(9)).performItemClick(position);
		StartApp.idle(100);
		StartApp.idle(0);
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		StartApp.idle(0);
	}

	private static void touch(View v, float x, int... actions) {
		for (int action : actions) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
		}
	}

	// touches a seek bar where it sets the given share of its range
	private static void slide(SeekBar bar, double share) {
		float x = bar.getPaddingLeft() + (float)(share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
		touch(bar, x, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	private static AlertDialog dialog() {
		StartApp.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.idle(0);
	}

	private static <T extends View> List<T> views(View root, Class<T> type) {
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

	private static View content(AlertDialog d) {
		return shadowOf(d).getView();
	}

	private void waitForSong(int num) throws Exception {
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (player.getCurrentSongNum() == num && player.nowPlayingSong()) {
				return;
			}
		}
		assertEquals(num, player.getCurrentSongNum());
		assertTrue(player.nowPlayingSong());
	}

	// level change in dB of the first song (a 1 kHz tone) as the engine plays it
	private double alphaGain() throws Exception {
		int before = out.size();
		tap(0);
		short[] s = out.waitFor(before + alpha.length);
		s = Arrays.copyOfRange(s, before / 2, before / 2 + alpha.length / 2);
		return Sounds.db(s, 1, 0, 4410) - 20 * Math.log10(0.1 / Math.sqrt(2));
	}

	private static short[] shorts(byte[] b, int fromFrame, int frames, int channels) {
		short[] s = new short[frames * channels];
		java.nio.ByteBuffer.wrap(b, fromFrame * channels * 2, s.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	private static envWithGEQ saved() {
		envWithGEQ env = new envWithGEQ(RuntimeEnvironment.getApplication(), 0);
		env.getParameters();
		return env;
	}

	// job 1
	@Test
	public void theStartListsTheMusicInThePlayOrder() {
		TextView title = main.getWindow().getDecorView().findViewById(R.id.TextView01);
		assertEquals("Audio Player with GEQ platinum", title.getText().toString());
		assertEquals("Normal", presetShown());
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles());
		assertEquals("Alpha", shown(12));
		songOrder order = new songOrder();
		order.loadOrderForCurrent();
		assertArrayEquals(new int[] { 3, 1, 2 }, order.getOrder());
	}

	// job 2
	@Test
	public void tappingASongPlaysItWithItsTimeAndTitles() throws Exception {
		tap(1);
		assertArrayEquals(shorts(bravo, 0, 44100, 2), Arrays.copyOf(out.waitFor(44100 * 4), 44100 * 2));
		assertEquals(1, player.getCurrentSongNum());
		assertEquals("Bravo", shown(12));
		assertEquals("<unknown>", shown(13));
		Thread.sleep(1200);
		StartApp.idle(0);
		SeekBar progress = main.findViewById(8);
		assertEquals(3000, progress.getMax());
		assertTrue(progress.getProgress() > 0);
		assertEquals(Row.getTimeString(progress.getProgress() / 1000), shown(10));
		assertEquals(Row.getTimeString(3), shown(11));
	}

	// job 3
	@Test
	public void playPausePreviousNextWrapAndTheSeekBarSeeks() throws Exception {
		command(1000);
		assertTrue(player.nowPlayingSong());
		assertEquals(1001, ((PlayBtnView)ReflectionHelpers.getField(main, "pbv")).getParamID(0));
		command(1001);
		assertFalse(player.nowPlayingSong());
		assertEquals(1000, ((PlayBtnView)ReflectionHelpers.getField(main, "pbv")).getParamID(0));
		command(1004);
		waitForSong(2);
		assertEquals("Charlie", shown(12));
		command(1005);
		waitForSong(0);
		command(1005);
		waitForSong(1);
		command(1001);
		Thread.sleep(600);
		StartApp.idle(0);

		SeekBar bar = main.findViewById(8);
		assertEquals(3000, bar.getMax());
		int before = out.size();
		slide(bar, 2.0 / 3);
		StartApp.idle(100);
		StartApp.idle(0);
		int frame = bar.getProgress() * 44100 / 1000;
		assertTrue(frame > 30000);
		short[] s = out.waitFor(before + 8192);
		assertArrayEquals(shorts(bravo, frame, 2048, 2), Arrays.copyOfRange(s, before / 2, before / 2 + 4096));
	}

	// job 4
	@Test
	public void atASongsEndTheNextStartsInShuffledOrderWhenShuffleIsOn() throws Exception {
		tap(0);
		waitForSong(1);
		command(1001);
		menu(47);
		assertTrue(saved().getPlayShuffle());
		songOrder order = new songOrder();
		order.setOrderShuffle(new int[] { 0, 2, 1 });
		order.saveOrderShuffle();
		tap(0);
		waitForSong(2);
	}

	// job 5
	@Test
	public void aPresetReachesTheEngineAndTheBarsAndIsKept() throws Exception {
		command(7);
		shadowOf(dialog()).clickOnItem(5);
		StartApp.idle(0);
		assertEquals("Bass", presetShown());
		GEQView geq = ReflectionHelpers.getField(main, "GEQparts");
		assertArrayEquals(new double[] { 8, 6, 5, 3, 1, 0, 0, 0, 0, 0 }, geq.geqBarsGetValues(), 0.0);
		assertEquals(-4.65, alphaGain(), 0.3);
		assertEquals("Bass", saved().getEqName());
		AudioPlayerWithGEQplatinum again = Robolectric.buildActivity(AudioPlayerWithGEQplatinum.class).setup().get();
		assertEquals("Bass", ReflectionHelpers.getField(again.findViewById(7), "Str"));
	}

	// job 6: a bar moved with focus and slider reaches the engine 0.5 s later, as a new user preset
	@Test
	public void aMovedBarBecomesAUserPresetThatTheEngineTakes() throws Exception {
		command(29);
		StartApp.idle(50);
		assertEquals(136, ((View)ReflectionHelpers.getField(main, "GEQparts")).getHeight());
		touch(main.findViewById(36), 5, MotionEvent.ACTION_DOWN);
		slide((SeekBar)main.findViewById(207), 1.0);
		StartApp.idle(0);
		assertEquals("User 1", presetShown());
		assertEquals(0.0, saved().getValues()[5], 0.0);
		StartApp.idle(700);
		assertEquals(12.0, saved().getValues()[5], 0.0);
		assertEquals("User 1", saved().getEqName());
		assertTrue(new geqData(false).getNumFromPresetEQForce("User 1") > 0);
		assertEquals(12.0 - 5.0, alphaGain(), 0.3);
	}

	private AlertDialog geqCommand(int item) {
		touch(main.findViewById(206), 5, MotionEvent.ACTION_DOWN);
		shadowOf(dialog()).clickOnItem(item);
		return dialog();
	}

	private void named(AlertDialog d, String name) {
		((EditText)content(d)).setText(name);
		ok(d);
	}

	private void assertError() {
		AlertDialog error = dialog();
		assertEquals("That name already exists.", shadowOf(error).getMessage().toString());
		ok(error);
	}

	// job 6: Command
	@Test
	public void commandSavesAsRenamesAndDeletesPresetsRefusingNamesThatExist() throws Exception {
		named(geqCommand(0), "Mine");
		assertEquals("Mine", presetShown());
		named(geqCommand(0), "Rock");
		assertError();
		named(geqCommand(1), "Ours");
		assertEquals("Ours", presetShown());
		named(geqCommand(1), "Rock");
		assertError();
		assertEquals("Ours", presetShown());
		ok(geqCommand(2));
		assertEquals("Vocal", presetShown());
		geqData presets = new geqData(false);
		assertEquals(-1, presets.getNumFromPresetEQForce("Ours"));
		assertEquals(-1, presets.getNumFromPresetEQForce("Mine"));
	}

	// job 7
	@Test
	public void theEqModeDialogHandsNoiseCancelerModeAndBoostOn() throws Exception {
		menu(19);
		AlertDialog params = dialog();
		views(content(params), CheckBox.class).get(0).setChecked(false);
		Button mode = views(content(params), Button.class).get(1);
		touch(mode, 5, MotionEvent.ACTION_DOWN);
		AlertDialog modes = dialog();
		views(content(modes), RadioButton.class).get(2).setChecked(true);
		ok(modes);
		assertEquals("Fast", mode.getText().toString());
		views(content(params), SeekBar.class).get(0).setProgress(32);
		ok(params);
		assertEquals(2.0, player.eqGetBoost(), 0.0);
		assertFalse(saved().getNoiseCanceler());
		assertEquals(2, saved().getEQmode());
		assertEquals(2.0, saved().getEqBoost(), 0.0);
	}

	// job 8
	@Test
	public void theVolumeDialogSetsMasterAndBalance() throws Exception {
		command(1009);
		AlertDialog volume = dialog();
		List<SeekBar> bars = views(content(volume), SeekBar.class);
		bars.get(0).setProgress(3);
		bars.get(1).setProgress(10);
		bars.get(2).setProgress(5);
		ok(volume);
		assertArrayEquals(new double[] { 0.5, 0.25 }, player.getVolume(), 0.0);
		assertEquals(3, ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0.25, saved().getVolumeRight(), 0.0);
	}

	// job 9
	@Test
	public void theSortOrderDialogResortsTheList() throws Exception {
		command(1010);
		shadowOf(dialog()).clickOnItem(2);
		AlertDialog sort = dialog();
		Button first = views(content(sort), Button.class).get(0);
		touch(first, 5, MotionEvent.ACTION_DOWN);
		AlertDialog keys = dialog();
		views(content(keys), RadioButton.class).get(4).setChecked(true);
		ok(keys);
		assertEquals("Added", first.getText().toString());
		ok(sort);
		StartApp.idle(200);
		StartApp.idle(0);
		assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles());
	}

	// job 9
	@Test
	public void thePlaylistMenuChangesTheListAndOpensTheEditor() throws Exception {
		songOrder other = new songOrder();
		other.setListName("Mine");
		other.setSongOrder(new changedPBorder(0).sortOrder);
		other.setOrder(new int[] { 2 });
		other.saveOrder(1);
		command(1010);
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog lists = dialog();
		int mine = Arrays.asList(shadowOf(lists).getItems()).indexOf("Mine");
		shadowOf(lists).clickOnItem(mine);
		ok(lists);
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Charlie"), titles());
		assertEquals(1, new songOrder().getCurrentOrderNum());

		command(1010);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(PlayList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// job 11
	@Test
	public void displaySettingsChangeTheBackgroundAndTheSongInfo() throws Exception {
		menu(17);
		assertEquals(0, saved().getBackgroundColor());
		View center = (View)ReflectionHelpers.getField(main, "centerParts");
		assertEquals(Color.rgb(120, 120, 120), ((ColorDrawable)center.getBackground()).getColor());

		menu(52);
		AlertDialog size = dialog();
		views(content(size), SeekBar.class).get(0).setProgress(10);
		ok(size);
		assertEquals(20f, ((TextView)main.findViewById(12)).getTextSize(), 0.01f);

		menu(51);
		AlertDialog color = dialog();
		touch(views(content(color), Button.class).get(0), 5, MotionEvent.ACTION_DOWN);
		AlertDialog rgb = dialog();
		List<SeekBar> bars = views(content(rgb), SeekBar.class);
		bars.get(0).setProgress(0);
		bars.get(1).setProgress(255);
		bars.get(2).setProgress(0);
		ok(rgb);
		ok(color);
		assertEquals(Color.argb(164, 0, 255, 0), ((TextView)main.findViewById(12)).getCurrentTextColor());
	}

	// job 12
	@Test
	public void helpShowsTheAppsNameAndVersion() {
		menu(15);
		Intent help = shadowOf(main).getNextStartedActivity();
		Information info = Robolectric.buildActivity(Information.class, help).setup().get();
		String text = "";
		for (TextView t : views(info.getWindow().getDecorView(), TextView.class)) {
			text += t.getText() + "\n";
		}
		assertTrue(text, text.contains("Application : Audio Player with GEQ platinum"));
		assertTrue(text, text.contains("Version : 1.0"));
		info.findViewById(0).performClick();
		assertTrue(info.isFinishing());
	}

	// job 13
	@Test
	public void sdScanAndTheReloadBroadcastRebuildTheList() throws Exception {
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), null, null);
		menu(54);
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha", "Charlie"), titles());
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), null, null);
		app.sendBroadcast(new Intent(envConst.ACTION_RELOAD_SONG_LIST));
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha"), titles());
	}

	// job 14
	@Test
	public void exitStopsTheServiceAndCloses() throws Exception {
		tap(1);
		assertTrue(player.nowPlayingSong());
		menu(53);
		assertFalse(player.nowPlayingSong());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
