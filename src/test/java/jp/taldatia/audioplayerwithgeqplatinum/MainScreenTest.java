/*
 * Drives the main activity as a user would. It checks what the screen shows, what reaches the
 * player service, the captured audio and the stored settings. The player addresses songs by list
 * position, while saved orders hold media ids. Alpha is position 0 but media id 3, because it was
 * scanned after Bravo (1) and Charlie (2). Several tests build a second songOrder, geqData or
 * envWithGEQ to read what was written to storage.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// The main screen's jobs, through the activity as the app joins it.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {

	@Test
	public void theStartListsTheMusicInThePlayOrder() {
		// The app name is looked up in the window's decor view by its resource id.
		TextView title = main.getWindow().getDecorView().findViewById(R.id.TextView01);
		assertEquals("Audio Player with GEQ platinum", title.getText().toString());
		assertEquals("Normal", presetShown());
		// The titles are in alphabetical order, although the media ids are not.
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles());
		assertEquals("Alpha", shown(12));
		songOrder order = new songOrder();
		order.loadOrderForCurrent();
		// The current order holds media ids in list order: Alpha 3, Bravo 1, Charlie 2.
		assertArrayEquals(new int[] { 3, 1, 2 }, order.getOrder());
	}

	@Test
	public void tappingASongPlaysItWithItsTimeAndTitles() throws Exception {
		tap(1);
		// 44100 × 4 bytes is one second of 16-bit stereo. Its first 88200 samples must equal
		// Bravo's first 44100 frames exactly, so at the default settings the output must carry the
		// file's samples unchanged.
		assertArrayEquals(shorts(bravo, 0, 44100, 2), Arrays.copyOf(out.waitFor(44100 * 4), 44100 * 2));
		assertEquals(1, player.getCurrentSongNum());
		assertEquals("Bravo", shown(12));
		// Text view 13 shows "<unknown>" for the untagged WAV.
		assertEquals("<unknown>", shown(13));
		// Waits over a second so the progress bar has moved before the UI is idled.
		Thread.sleep(1200);
		StartApp.idle(0);
		SeekBar progress = main.findViewById(8);
		// The bar's range is the song's 3 s in milliseconds, and text view 10 shows the progress
		// in whole seconds.
		assertEquals(3000, progress.getMax());
		assertTrue(progress.getProgress() > 0);
		assertEquals(Row.getTimeString(progress.getProgress() / 1000), shown(10));
		assertEquals(Row.getTimeString(3), shown(11));
	}

	@Test
	public void playPausePreviousNextWrapAndTheSeekBarSeeks() throws Exception {
		// With nothing tapped, start plays the current song, and the button's command flips to
		// pause.
		command(PlayBtnView.PLAYER_SERVICE_START);
		assertTrue(player.nowPlayingSong());
		assertEquals(PlayBtnView.PLAYER_SERVICE_PAUSE, ((PlayBtnView)ReflectionHelpers.getField(main, "pbv")).getParamID(PlayBtnView.PLAYER_BTN_START_PAUSE));
		command(PlayBtnView.PLAYER_SERVICE_PAUSE);
		assertFalse(player.nowPlayingSong());
		assertEquals(PlayBtnView.PLAYER_SERVICE_START, ((PlayBtnView)ReflectionHelpers.getField(main, "pbv")).getParamID(PlayBtnView.PLAYER_BTN_START_PAUSE));
		// Previous from position 0 wraps to the last song, Charlie at position 2; next from 2 then
		// wraps back to 0.
		command(PlayBtnView.PLAYER_BEFORE);
		waitForSong(2);
		assertEquals("Charlie", shown(12));
		command(PlayBtnView.PLAYER_NEXT);
		waitForSong(0);
		command(PlayBtnView.PLAYER_NEXT);
		waitForSong(1);
		command(PlayBtnView.PLAYER_SERVICE_PAUSE);
		Thread.sleep(600);
		StartApp.idle(0);

		SeekBar bar = main.findViewById(8);
		assertEquals(3000, bar.getMax());
		int before = out.size();
		// Two thirds of the 3000 ms bar is about 2000 ms, so frame ≈ 2000 × 44100 / 1000 = 88200,
		// well past the 30000 the assert asks for.
		slide(bar, 2.0 / 3);
		int frame = bar.getProgress() * 44100 / 1000;
		// After the seek Bravo is playing again, even though it was paused.
		waitForSong(1);
		assertTrue(frame > 30000);
		// The 8192 bytes after the seek are 2048 stereo frames, which must match Bravo exactly
		// from the frame that the bar's progress names.
		short[] s = out.waitFor(before + 8192);
		assertArrayEquals(shorts(bravo, frame, 2048, 2), Arrays.copyOfRange(s, before / 2, before / 2 + 4096));
	}

	// the player buttons on a board of their own size, and disabled
	@Test
	public void thePlayerButtonsDrawOnTheWholeBoardAndIgnoreTouchesWhenDisabled() {
		// The button view is sized to the board bitmap, so it draws unscaled and the corner pixel
		// must match.
		Bitmap board = BitmapFactory.decodeResource(main.getResources(), R.drawable.play_board);
		final List<Integer> done = new ArrayList<Integer>();
		PlayBtnView buttons = new PlayBtnView(main, board.getWidth(), board.getHeight(), new playerCommand() {
			public void exec(int id) {
				done.add(id);
			}
		}, true, false, false);
		buttons.layout(0, 0, board.getWidth(), board.getHeight());
		Bitmap drawn = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		buttons.draw(new Canvas(drawn));
		assertEquals(board.getPixel(0, 0), drawn.getPixel(0, 0));
		buttons.setEnableFlags(false);
		// x = 140 at half height lands on the start button; while the buttons are disabled, the
		// touch records nothing.
		touch(buttons, 140, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertTrue(done.isEmpty());
		buttons.setEnableFlags(true);
		touch(buttons, 140, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(PlayBtnView.PLAYER_SERVICE_START), done);
	}

	@Test
	public void atASongsEndTheNextStartsInShuffledOrderWhenShuffleIsOn() throws Exception {
		// Alpha lasts 0.5 s, so it ends and the plain order moves on to Bravo at position 1.
		tap(0);
		waitForSong(1);
		command(PlayBtnView.PLAYER_SERVICE_PAUSE);
		// Menu item 47 turns shuffle on, as the stored flag shows.
		menu(47);
		assertTrue(saved().getPlayShuffle());
		songOrder order = new songOrder();
		// In the shuffle order {0, 2, 1} the entry after 0 is 2, so the end of Alpha now leads to
		// Charlie instead of Bravo.
		order.setOrderShuffle(new int[] { 0, 2, 1 });
		order.saveOrderShuffle();
		tap(0);
		waitForSong(2);
	}

	// a song gone from storage since the list was made is passed over for the next
	@Test
	public void aSongGoneFromStorageIsPassedOverForTheNext() throws Exception {
		// Media id 3 is Alpha.
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3), null, null);
		command(PlayBtnView.OPT_LIST);
		shadowOf(dialog()).clickOnItem(2);
		// Sorting by save time moves Alpha to position 2 (Bravo, Charlie, Alpha), so passing it
		// over wraps to position 0.
		sortFirstBy(changedPBorder.SORT_BY_SAVE_TIME);
		StartApp.idle(200);
		StartApp.idle(0);
		tap(2);
		waitForSong(0);
	}

	@Test
	public void aPresetReachesTheEngineAndTheBarsAndIsKept() throws Exception {
		command(7);
		// Item 5 of the preset list is Bass, the sixth system preset.
		shadowOf(dialog()).clickOnItem(5);
		StartApp.idle(0);
		assertEquals("Bass", presetShown());
		GEQView geq = ReflectionHelpers.getField(main, "GEQparts");
		// The bars show the Bass row of geqData's system values unchanged.
		assertArrayEquals(new double[] { 8, 6, 5, 3, 1, 0, 0, 0, 0, 0 }, geq.geqBarsGetValues(), 0.0);
		// Under Bass, Alpha's 1 kHz tone measures about 4.65 dB down, within ±0.3 dB.
		assertEquals(-4.65, alphaGain(), 0.3);
		assertEquals("Bass", saved().getEqName());
		// A second activity built from scratch shows the stored preset name, so the choice
		// survives a restart.
		ActivityController<AudioPlayerWithGEQplatinum> again = Robolectric.buildActivity(AudioPlayerWithGEQplatinum.class).setup();
		assertEquals("Bass", ReflectionHelpers.getField(again.get().findViewById(7), "Str"));
		again.pause().stop().destroy();
	}

	// a bar moved with focus and slider reaches the engine 0.5 s later, as a new user preset
	@Test
	public void aMovedBarBecomesAUserPresetThatTheEngineTakes() throws Exception {
		command(29);
		StartApp.idle(50);
		// After command 29 the equalizer view is 136 px high, laid out before its bars are
		// touched.
		assertEquals(136, ((View)ReflectionHelpers.getField(main, "GEQparts")).getHeight());
		// A press on view 36 focuses a bar; view 207 is the slider that then sets it.
		touch(main.findViewById(36), 5, MotionEvent.ACTION_DOWN);
		// The full slider gives +12 dB on band 5, the 1 kHz band.
		slide((SeekBar)main.findViewById(207), 1.0);
		StartApp.idle(0);
		// Moving a bar of a system preset at once makes a new user preset, named as
		// getNewPresetEQName names it: "User 1" in a clean directory.
		assertEquals("User 1", presetShown());
		// Right after the move the stored value is still 0.
		assertEquals(0.0, saved().getValues()[5], 0.0);
		StartApp.idle(700);
		assertEquals(12.0, saved().getValues()[5], 0.0);
		assertEquals("User 1", saved().getEqName());
		// User presets follow the system ones, so the index is above 0.
		assertTrue(new geqData(false).getNumFromPresetEQForce("User 1") > 0);
		// +12 dB at 1 kHz shows as about 7 dB on Alpha's measured level.
		assertEquals(12.0 - 5.0, alphaGain(), 0.3);
	}

	private AlertDialog geqCommand(int item) {
		// A press on view 206 opens the preset command list; the dialog that the chosen item opens
		// is returned.
		touch(main.findViewById(206), 5, MotionEvent.ACTION_DOWN);
		shadowOf(dialog()).clickOnItem(item);
		return dialog();
	}

	private void assertError() {
		AlertDialog error = dialog();
		// Both save-as and rename answer a taken name with this message, and OK dismisses it.
		assertEquals("That name already exists.", shadowOf(error).getMessage().toString());
		ok(error);
	}

	@Test
	public void commandSavesAsRenamesAndDeletesPresetsRefusingNamesThatExist() throws Exception {
		// Item 0 saves the current values under a new name, item 1 renames the shown user preset,
		// and item 2 deletes it after OK.
		named(geqCommand(0), "Mine");
		assertEquals("Mine", presetShown());
		named(geqCommand(0), "Rock");
		assertError();
		named(geqCommand(1), "Ours");
		assertEquals("Ours", presetShown());
		named(geqCommand(1), "Rock");
		assertError();
		// A refused rename keeps the old name.
		assertEquals("Ours", presetShown());
		ok(geqCommand(2));
		// With the only user preset deleted, the shown preset becomes Vocal, the last system
		// preset.
		assertEquals("Vocal", presetShown());
		// Read back from the file: "Mine" was renamed away and "Ours" was deleted, so neither is
		// there.
		geqData presets = new geqData(false);
		assertEquals(-1, presets.getNumFromPresetEQForce("Ours"));
		assertEquals(-1, presets.getNumFromPresetEQForce("Mine"));
	}

	@Test
	public void theEqModeDialogHandsNoiseCancelerModeAndBoostOn() throws Exception {
		menu(19);
		AlertDialog params = dialog();
		// Unticks the noise canceler; button 1 opens the mode list, where radio 2 is "Fast",
		// stored as mode 2.
		views(content(params), CheckBox.class).get(0).setChecked(false);
		Button mode = views(content(params), Button.class).get(1);
		touch(mode, 5, MotionEvent.ACTION_DOWN);
		AlertDialog modes = dialog();
		views(content(modes), RadioButton.class).get(2).setChecked(true);
		ok(modes);
		assertEquals("Fast", mode.getText().toString());
		// The boost slider at 32 ends as a boost of 2.0.
		views(content(params), SeekBar.class).get(0).setProgress(32);
		ok(params);
		// OK both sends the values to the player and stores them.
		assertEquals(2.0, player.eqGetBoost(), 0.0);
		assertFalse(saved().getNoiseCanceler());
		assertEquals(2, saved().getEQmode());
		assertEquals(2.0, saved().getEqBoost(), 0.0);
	}

	@Test
	public void theVolumeDialogSetsMasterAndBalance() throws Exception {
		command(PlayBtnView.OPT_VOLUME);
		AlertDialog volume = dialog();
		List<SeekBar> bars = views(content(volume), SeekBar.class);
		// Bar 0 sets the system music volume; bars 1 and 2, at 10 and 5, end as left 0.5 and right
		// 0.25 in the player.
		bars.get(0).setProgress(3);
		bars.get(1).setProgress(10);
		bars.get(2).setProgress(5);
		ok(volume);
		assertArrayEquals(new double[] { 0.5, 0.25 }, player.getVolume(), 0.0);
		assertEquals(3, ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0.25, saved().getVolumeRight(), 0.0);
	}

	@Test
	public void theSortOrderDialogResortsTheList() throws Exception {
		command(PlayBtnView.OPT_LIST);
		shadowOf(dialog()).clickOnItem(2);
		// Save time follows scan order, so Alpha, scanned last, moves to the end.
		sortFirstBy(changedPBorder.SORT_BY_SAVE_TIME);
		StartApp.idle(200);
		StartApp.idle(0);
		assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles());
	}

	@Test
	public void thePlaylistMenuChangesTheListAndOpensTheEditor() throws Exception {
		// Saves list 1, "Mine", holding only media id 2 (Charlie), with the view sort order.
		songOrder other = new songOrder();
		other.setListName("Mine");
		other.setSongOrder(new changedPBorder(changedPBorder.SORT_FOR_VIEW).sortOrder);
		other.setOrder(new int[] { 2 });
		other.saveOrder(1);
		command(PlayBtnView.OPT_LIST);
		// Item 0 opens the list chooser, where the entry is found by its name.
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog lists = dialog();
		int mine = Arrays.asList(shadowOf(lists).getItems()).indexOf("Mine");
		shadowOf(lists).clickOnItem(mine);
		ok(lists);
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Charlie"), titles());
		// Choosing the list also makes it the current one.
		assertEquals(1, new songOrder().getCurrentOrderNum());

		command(PlayBtnView.OPT_LIST);
		shadowOf(dialog()).clickOnItem(1);
		// Item 1 starts the playlist editor.
		assertEquals(PlayList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void displaySettingsChangeTheBackgroundAndTheSongInfo() throws Exception {
		// After menu item 17 the stored background colour is 0 and the centre panel is grey 120.
		menu(17);
		assertEquals(0, saved().getBackgroundColor());
		View center = (View)ReflectionHelpers.getField(main, "centerParts");
		assertEquals(Color.rgb(120, 120, 120), ((ColorDrawable)center.getBackground()).getColor());

		menu(52);
		AlertDialog size = dialog();
		// The size slider at 10 gives title text 20 px high.
		views(content(size), SeekBar.class).get(0).setProgress(10);
		ok(size);
		assertEquals(20f, ((TextView)main.findViewById(12)).getTextSize(), 0.01f);

		menu(51);
		AlertDialog color = dialog();
		// Button 0 opens the RGB picker; pure green comes back on the title text with alpha 164.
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

	@Test
	public void helpShowsTheAppsNameAndVersion() {
		// Help starts the Information activity. Robolectric does not launch started activities, so
		// it is built here from the intent.
		menu(15);
		Intent help = shadowOf(main).getNextStartedActivity();
		Information info = Robolectric.buildActivity(Information.class, help).setup().get();
		String text = "";
		for (TextView t : views(info.getWindow().getDecorView(), TextView.class)) {
			text += t.getText() + "\n";
		}
		assertTrue(text, text.contains("Application : Audio Player with GEQ platinum"));
		assertTrue(text, text.contains("Version : 1.0"));
		// View 0 closes the help screen.
		info.findViewById(0).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void sdScanAndTheReloadBroadcastRebuildTheList() throws Exception {
		// Media id 1 is Bravo; menu item 54 rescans and rebuilds the list without it.
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), null, null);
		menu(54);
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha", "Charlie"), titles());
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), null, null);
		// After Charlie (id 2) is removed, the reload broadcast rebuilds the list the same way.
		app.sendBroadcast(new Intent(envConst.ACTION_RELOAD_SONG_LIST));
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha"), titles());
	}

	@Test
	public void exitStopsTheServiceAndCloses() throws Exception {
		tap(1);
		assertTrue(player.nowPlayingSong());
		// Menu item 53 stops playback, stops the service and finishes the activity.
		menu(53);
		assertFalse(player.nowPlayingSong());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
