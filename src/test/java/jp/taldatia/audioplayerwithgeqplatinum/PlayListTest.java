/*
 * Opens the playlist editor the way the main screen's playlist menu does, by building the PlayList
 * activity from the intent that the main activity started. It then works the editor's rows,
 * buttons and menus. The editor builds its rows in the background and reports they are done
 * through the static NoMake flag, so each step that reloads rows waits on it. Saved lists are read
 * back by list number through fresh songOrder objects: media ids in list order, or null when the
 * list is gone.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// The playlist editor, opened from the main screen's playlist menu.
@RunWith(RobolectricTestRunner.class)
public class PlayListTest extends AppHost {

	private ActivityController<PlayList> editor;
	private PlayList edit;

	@Before
	public void openEditor() {
		// The editor keeps its rows and its edited list number in static fields; they are reset so
		// each test starts from the same state.
		ReflectionHelpers.setStaticField(PlayList.class, "coll", null);
		ReflectionHelpers.setStaticField(PlayList.class, "editOrderNum", -1);
		command(PlayBtnView.OPT_LIST);
		shadowOf(dialog()).clickOnItem(1);
		// Robolectric does not start the activity itself, so it is built from the intent.
		editor = Robolectric.buildActivity(PlayList.class, shadowOf(main).getNextStartedActivity()).setup();
		edit = editor.get();
		waitForRows();
	}

	@After
	public void closeEditor() {
		editor.pause().stop().destroy();
	}

	private void waitForRows() {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			StartApp.idle(50);
			// Done when the rows are made and no dialog is left showing; gives up after 5 s.
			if ((Boolean)ReflectionHelpers.getStaticField(PlayList.class, "NoMake") && !dialog().isShowing()) {
				break;
			}
		}
	}

	private SongExpandAdapter rows() {
		return (SongExpandAdapter)((ListView)edit.findViewById(9)).getAdapter();
	}

	private List<String> rowTitles() {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++) {
			t.add(rows().getItem(i).getTitle());
		}
		return t;
	}

	// ticks or unticks a row's box as the user does
	private void tick(int position) {
		ListView list = edit.findViewById(9);
		// getView with no view to reuse makes a fresh row, and clicking its box reaches the
		// adapter the way a user tap does.
		views(rows().getView(position, null, list), CheckBox.class).get(0).performClick();
		StartApp.idle(0);
	}

	private void button(int id) {
		touch(edit.findViewById(id), 5, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		StartApp.idle(0);
	}

	private void editMenu(int id) {
		shadowOf(edit).clickMenuItem(id);
		StartApp.idle(0);
	}

	private String listNameShown() {
		// The shown list name is a private Str inside the listName view.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(edit, "listName"), "Str");
	}

	private static int[] order(int num) {
		songOrder o = new songOrder();
		// Null when no list is stored under num.
		return o.loadOrder(num) ? o.getOrder() : null;
	}

	private static String listName(int num) {
		return new songOrder().inqOrderListName(num);
	}

	@Test
	public void setSavesTheCheckedSongsAndTheMainListReloadsToThem() {
		// Row 0 is the All row above the songs, and every song starts ticked.
		assertEquals(Arrays.asList("All", "Alpha", "Bravo", "Charlie"), rowTitles());
		// Unticking Bravo (row 2) and pressing button 0 stores list 0 as Alpha and Charlie, media
		// ids 3 and 2.
		tick(2);
		button(0);
		assertArrayEquals(new int[] { 3, 2 }, order(0));
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha", "Charlie"), titles());
		// Button 0 also returns to the main screen and closes the editor.
		assertEquals(AudioPlayerWithGEQplatinum.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void theAllRowIsTriStateAndTicksEverySong() {
		// The All row shows ALL_ON while every song is ticked and SAME_ON after one is unticked.
		// It shows ALL_OFF once All is unticked, which clears every song, and ticking All again
		// ticks them all.
		assertEquals(SongExpandAdapter.CHECK3_ALL_ON, rows().get3Check(rows().getItem(0)));
		tick(1);
		assertEquals(SongExpandAdapter.CHECK3_SAME_ON, rows().get3Check(rows().getItem(0)));
		tick(0);
		assertEquals(SongExpandAdapter.CHECK3_ALL_OFF, rows().get3Check(rows().getItem(0)));
		assertFalse(rows().getItem(3).getChecked());
		tick(0);
		assertEquals(SongExpandAdapter.CHECK3_ALL_ON, rows().get3Check(rows().getItem(0)));
		assertTrue(rows().getItem(1).getChecked());
	}

	@Test
	public void anEmptySelectionIsNotSaved() {
		// Unticking All leaves nothing checked, so button 3 saves nothing and list 0 keeps its
		// order.
		tick(0);
		button(3);
		assertArrayEquals(new int[] { 3, 1, 2 }, order(0));
	}

	@Test
	public void newSaveAsRenameDeleteAndChooseAList() {
		// Button 2 makes list 1, "New List 1", stored as {-1} until songs are saved; choosing it
		// later shows every row ticked.
		button(2);
		assertEquals("New List 1", listNameShown());
		assertArrayEquals(new int[] { -1 }, order(1));
		tick(1);
		// Menu item 4 saves as a new list: "Mine" becomes list 2 without Alpha, {1, 2}.
		editMenu(4);
		named(dialog(), "Mine");
		assertEquals("Mine", listNameShown());
		assertEquals("Mine", listName(2));
		assertArrayEquals(new int[] { 1, 2 }, order(2));
		// Button 5 renames the open list, button 6 deletes it after OK, and the editor then shows
		// another list.
		button(5);
		named(dialog(), "Ours");
		assertEquals("Ours", listName(2));
		button(6);
		ok(dialog());
		assertNull(order(2));
		assertFalse("Ours".equals(listNameShown()));

		// Button 8 opens the list chooser, where New List 1 is picked by name.
		button(8);
		AlertDialog lists = dialog();
		shadowOf(lists).clickOnItem(Arrays.asList(shadowOf(lists).getItems()).indexOf("New List 1"));
		ok(lists);
		waitForRows();
		assertEquals("New List 1", listNameShown());
		assertEquals(SongExpandAdapter.CHECK3_ALL_ON, rows().get3Check(rows().getItem(0)));
	}

	@Test
	public void aSaveAsLeftWithTheBackKeyLeavesTheListItWasOn() {
		editMenu(4);
		// Leaving save-as with the back key stays on list 0, so button 3 saves there and no list 1
		// is made.
		dialog().cancel();
		StartApp.idle(0);
		tick(1);
		button(3);
		assertArrayEquals(new int[] { 1, 2 }, order(0));
		assertNull(order(1));
	}

	@Test
	public void aRenameThatFailsShowsTheError() {
		button(5);
		// An empty name is refused with the same message as a taken one, and list 0 keeps its
		// name.
		named(dialog(), "");
		assertEquals("That name already exists.", shadowOf(dialog()).getMessage().toString());
		assertEquals("New List 0", listName(0));
	}

	@Test
	public void theViewOrderDialogResortsTheRows() {
		editMenu(7);
		// Sorting by save time puts Alpha, scanned last, after Bravo and Charlie, below the All
		// row.
		sortFirstBy(changedPBorder.SORT_BY_SAVE_TIME);
		waitForRows();
		assertEquals(Arrays.asList("All", "Bravo", "Charlie", "Alpha"), rowTitles());
	}

	@Test
	public void withNoMusicTheViewOrderKeepsTheMessageRow() {
		// Removes all three songs; menu item 10 then rescans, leaving the editor with no music.
		for (int id = 1; id <= 3; id++) {
			app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
		}
		editMenu(10);
		waitForRows();
		editMenu(7);
		sortFirstBy(changedPBorder.SORT_BY_SAVE_TIME);
		waitForRows();
		// The resort must keep the message row and leave no dialog showing.
		assertFalse(dialog().isShowing());
		assertEquals(Arrays.asList("No music found."), rowTitles());
	}

	@Test
	public void sdScanRebuildsTheRows() throws Exception {
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), null, null);
		// Clicked without idling, so the rows are built while the UI thread is not run.
		shadowOf(edit).clickMenuItem(10);
		// until the UI thread takes the new rows, the list view and its adapter agree (ListView throws otherwise)
		for (long end = System.currentTimeMillis() + 5000; !(Boolean)ReflectionHelpers.getStaticField(PlayList.class, "NoMake") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// The list view's count must equal the adapter's before the UI thread has run.
		assertEquals(((ListView)edit.findViewById(9)).getCount(), rows().getCount());
		waitForRows();
		assertEquals(Arrays.asList("All", "Alpha", "Charlie"), rowTitles());
	}

	@Test
	public void exitLeavesWithoutSaving() {
		tick(1);
		// Menu item 1 leaves without saving, so the unticked Alpha is not stored and the static
		// rows are cleared.
		editMenu(1);
		assertArrayEquals(new int[] { 3, 1, 2 }, order(0));
		assertTrue(edit.isFinishing());
		assertNull(ReflectionHelpers.getStaticField(PlayList.class, "coll"));
	}
}
