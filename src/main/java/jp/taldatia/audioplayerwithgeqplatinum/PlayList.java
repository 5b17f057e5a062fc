/*
 * Lets the user edit a saved playback list. It lists every music track in the device's media
 * store, checks the tracks the stored order names, sorts them by the user's chosen keys and saves
 * the checked IDs back. The rows live in a static list that outlives the activity. A static flag
 * tells a new instance that the rows are already built, and a static number names the list being
 * edited. Buttons, the name bar and the options menu all send their IDs to one dispatcher.
 * Building and sorting run on a worker thread behind a progress dialog, and the result is handed
 * back to the UI thread.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class PlayList  extends Activity implements View.OnClickListener {

	/**
	 * Command IDs. Each one is also the view ID of its button and the options-menu item ID, so
	 * onClick, the menu and the button callback object all reach the same switch in commandExec.
	 */
	private final int LIST_SET = 0;
	private final int LIST_CANCEL = 1;
	private final int LIST_NEW = 2;
	private final int LIST_SAVE = 3;
	private final int LIST_SAVE_AS = 4;
	private final int LIST_RENAME = 5;
	private final int LIST_DELETE = 6;
	private final int LIST_VIEW_ORDER = 7;

	private final int LIST_NAME = 8;
	private final int PLAYER_PLAY_LIST = 9;
	private final int MENU_SD_SCAN = 10;


	/**
	 * Pixels taken off the display height for the bottom button row when the list view is sized.
	 */
	private final int buttonAreaHeight = 80;
	private final int buttonHeight = 40;

	/**
	 * Rows shown by the adapter. After a build this is a header row with ID -1, then one level-1
	 * row per track; the same track rows are also the header's children. Static so that a
	 * recreated activity can reuse the rows.
	 */
	private static ArrayList<RowExpand> coll = null;

	/**
	 * True once the rows in coll are built. onCreate sets it when it reuses coll, and
	 * playbackListView then skips the rebuild.
	 */
	private static boolean NoMake = false;

	private SongExpandAdapter songAdap = null;
	private ListView songListView = null;
	private EQmodeView listName = null;

	/**
	 * Number of the stored order being edited. It is -1 until onCreate loads the current one, and
	 * it is static alongside coll.
	 */
	private static int editOrderNum = -1;
	private String ListNameStr = null;

	private APplayerCommand commandObj = new APplayerCommand();
	/**
	 * Never reassigned in this class, so every branch it guards is taken.
	 */
	private boolean paidUse = true;
	private EditText edtInput = null;

	/**
	 * Name captured when a dialog opens and read later by that dialog's button callbacks.
	 */
	private String srcName;

	/**
	 * Order number to restore if the save-as dialog is cancelled, because saveasCommand switches
	 * editOrderNum before the user answers.
	 */
	private int StackEditOrderNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Rows left by an earlier instance are reused only when a list number is also known;
		// otherwise the rows start empty and the current list number is loaded.
		if ( coll != null  &&  editOrderNum >= 0 ) {
			NoMake = true;
		} else {
			removeStaticData();
			songOrder  songorder = new songOrder();
			editOrderNum = songorder.getCurrentOrderNum();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// The name bar is built first because listChange later writes into listName, and
		// playbackListView may start the background build.
		playbackListName(layout);
		playbackListView(layout);
		playbackListButton(layout);

	}


	/**
	 * Drops the shared rows and clears the built flag, so the next onCreate or playbackListView
	 * scans the media store again.
	 */
	public void removeStaticData() {

		if ( coll != null ) {
			coll.clear();
			coll = null;
		}

		NoMake = false;

	}



	public void playbackListName(LinearLayout layout) {

		String  mfname=null;
		songOrder  songorder = new songOrder();

		// Uses the stored name if the order file loads, otherwise the default name for a new list
		// with this number.
		mfname = songorder.makeSortOrderFname(editOrderNum);
		if ( songorder.loadOrderByFname(mfname, true) )
			ListNameStr = songorder.getListName();
		else
			ListNameStr = songorder.getListNameForNew(editOrderNum);

		LinearLayout  leb = new LinearLayout(this);
		leb.setBackgroundColor(Color.argb(255, 90, 90, 90));
		leb.setOrientation(LinearLayout.HORIZONTAL);
		leb.setPadding(0, 5, 0, 5);

		MyTextButton  but = makeButton(LIST_NAME, R.string.select_playback_list_name_str, 30);
		leb.addView(but);
		// The name view fills the rest of the row: display width minus button width minus 5
		// pixels, e.g. 480 - 120 - 5 = 355.
		int  w = getWindowManager().getDefaultDisplay().getWidth() - but.getViewWidth() - 5;

		listName = new EQmodeView(this, w, 30, ListNameStr, commandObj);
		listName.setId(LIST_NAME);
		leb.addView(listName);

		layout.addView(leb);

	}


	public void playbackListView(LinearLayout layout) {

		// coll is null after removeStaticData. The adapter needs a live list because rows are
		// later added to this list in place.
		if( coll == null ) {
			coll = new ArrayList<RowExpand>();
		}

		songListView = new ListView(this);
		songListView.setId(PLAYER_PLAY_LIST);
		songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// List height is the display height minus the button area minus 50 more pixels, e.g. 800 -
		// 80 - 50 = 670.
		songListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				getWindowManager().getDefaultDisplay().getHeight() - buttonAreaHeight - 50));

		songAdap = new SongExpandAdapter(this,
				coll,
				getWindowManager().getDefaultDisplay().getWidth());

		if ( songAdap != null ) {
			songListView.setAdapter(songAdap);
			songAdap.setParentListView(songListView);
		}

		layout.addView(songListView);

		// Rebuilds from the media store only when the rows were not reused.
		if ( !NoMake ) {
		   playbackListSort(coll, true);
		}

	}



	public void playbackListButton(LinearLayout layout) {

		LinearLayout  leb = new LinearLayout(this);
		leb.setOrientation(LinearLayout.HORIZONTAL);
		leb.setBackgroundColor(Color.argb(255, 90, 90, 90));
		leb.setPadding(5, 5, 5, 5);
		leb.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, buttonHeight));

		int  hmax = 30;
		leb.addView(makeButtonB(LIST_SET, R.string.playback_list_setup_str, hmax));
		if ( paidUse )
			leb.addView(makeButtonB(LIST_NEW, R.string.playback_list_new_str, hmax));
		leb.addView(makeButtonB(LIST_SAVE, R.string.playback_list_save_str, hmax));
		leb.addView(makeButtonB(LIST_RENAME, R.string.playback_list_rename_str, hmax));
		if ( paidUse )
			leb.addView(makeButtonB(LIST_DELETE, R.string.playback_list_delete_str, hmax));

		layout.addView(leb);

	}


	@Override
	public void onClick(View v) {

		int  id = v.getId();
		commandExec(id);

	}


	/**
	 * Writes the checked tracks into the order numbered editOrderNum. If the header row's
	 * three-state check is all on, the order is stored as the single ID -1, which makeAllPlayList
	 * reads back as "check every track". Otherwise the checked IDs of the header's children are
	 * stored in their shown order. With no rows or no checked track, nothing is written.
	 */
	public void saveList(int  editOrderNum, String ListNameStr) {

    	boolean  itsAllFlag = false;

		if ( editOrderNum >= 0 ) {

     	    songOrder  songorder = new songOrder();
    		if ( songAdap != null  &&  songAdap.getCount() > 0 ) {
    			RowExpand  r2 = songAdap.getItem(0);
        		if ( r2 != null ) {
        			if ( songAdap.get3Check(r2) == SongExpandAdapter.CHECK3_ALL_ON ) {
        				itsAllFlag = true;
        			} else {
        				itsAllFlag = false;
        			}
        		}
    		}


        	int[] inIDs = null;

        	if ( !itsAllFlag ) {

	    		int  allCheckedCnt = 0;
	    		int  allcnt = 0;

	    		// Counts every row plus every child, which is at least as many entries as
	    		// conv2RowexpandToIds can write.
	    		int  n = conv2RowexpandGetAllcnt(coll);
	    		if ( n <= 0 ) {
	    			return;
	    		}
	    		IdsClass[] ids = new IdsClass[n];

	    		if ( coll.size() > 0 ) {
	    			RowExpand  r = coll.get(0);
	    			if ( r != null ) {
	    				// Only the header's children are collected, in display order. E.g.
	    				// children 12, 40 and 7 with 12 and 7 checked give inIDs {12, 7}.
	    				allcnt = conv2RowexpandToIds(r.getChildren(), ids, 0);
	    			}
	    		}
	    		if ( allcnt <= 0 ) {
	    			return;
	    		}

	   			for ( int i=0; i<allcnt; i++ ) {
					if ( ids[i].id >= 0  &&  ids[i].checked )
	   					allCheckedCnt++;
				}

	   			if ( allCheckedCnt > 0 ) {
	   				inIDs = new int[allCheckedCnt];
	   			}

	   			if ( inIDs != null ) {

					int  j = 0;
		   			for ( int i=0; i<allcnt; i++ ) {
						if ( ids[i].id >= 0  &&  ids[i].checked ) {
		   					inIDs[j] = ids[i].id;
		   					j++;
						}
					}

	   			} else {
	   				return;
	   			}

        	}
        	else {

        		inIDs = new int[1];
        		inIDs[0] = -1;

        	}

	    	// ソート順変更クラス
	    	changedPBorder  cpbo = new changedPBorder(changedPBorder.SORT_FOR_EDIT);

	    	songorder.setOrder(inIDs);
			// The current sort keys are stored with the IDs, so the order file keeps both the
			// selection and how it is sorted.
			songorder.setSongOrder(cpbo.sortOrder);
	    	songorder.setListName(ListNameStr);
	    	songorder.saveOrder(editOrderNum);

		}

	}


	public void sendBroadcastList() {

		sendBroadcast(new Intent(envConst.ACTION_RELOAD_SONG_LIST, null));

	}


	public void setCurOrderNum(int editOrderNum) {

		songOrder  songOd = new songOrder();
		songOd.setCurrentOrderNum(editOrderNum);

	}


	public void commandExec(int id) {

		switch (id)  {
			case LIST_CANCEL:
			case LIST_SET:
				if ( id == LIST_SET ) {  //  EXITからの終了なら保存不要
					// Makes this list the current one and saves it before the broadcast tells
					// listeners to reload it.
					setCurOrderNum(editOrderNum);
					saveList(editOrderNum, ListNameStr);
					sendBroadcastList();
				}

				Intent  intent = new Intent(getApplicationContext(), AudioPlayerWithGEQplatinum.class);
				// Brings the existing player activity to the front rather than stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);

				// Exit discards the shared rows so the next visit rescans. After Set the rows are
				// kept and reused by the next onCreate.
				if ( id == LIST_CANCEL ) {
					removeStaticData();
				}

				finish();

				break;
			case LIST_NEW:
				if ( paidUse )
					newCommand();
				break;
			case LIST_SAVE:
				saveCommand();
				break;
			case LIST_SAVE_AS:
				if ( paidUse )
					saveasCommand(ListNameStr);
				break;
			case LIST_RENAME:
				renameCommand(ListNameStr);
				break;
			case LIST_DELETE:
				if ( paidUse )
					deleteCommand(ListNameStr);
				break;
			case LIST_VIEW_ORDER:
				// 再生・リストの見方
				APchangedPBorder  cpbo = new APchangedPBorder(changedPBorder.SORT_FOR_EDIT);
				if ( cpbo != null ) {
					// The dialog gets the current sort keys and cpbo. cpbo's finish override saves
					// a changed order and re-sorts the rows.
					int[]  sortNums = cpbo.get();
					playbackSortDLg  dlg = new playbackSortDLg();
					dlg.open(this, sortNums, cpbo);
				}
				break;
			case LIST_NAME:
				if ( paidUse )
					listSelectCommand(ListNameStr);
				break;
			case MENU_SD_SCAN:
				mediaScan();
				break;
			default:
				break;
		}

	}


	/**
	 * Clears the rows so that listChange rescans the media store from scratch.
	 */
	public void mediaScan() {

		coll.clear();
		NoMake = false;
		listChange();

	}


	private void listDelete(String srcName) {

		if ( srcName != null  &&  srcName.length() > 0 ) {

			songOrder  songorder = new songOrder();

			if ( songorder.deleteOrder(editOrderNum) ) {
				// 全削除で変更後にINDEXが変わる可能性がある
				editOrderNum = songorder.getFirstExistOrderNum();
				// The new number becomes current and listeners reload before the rows are rebuilt
				// for it.
				setCurOrderNum(editOrderNum);
				sendBroadcastList();
				listChange();
			}

		}

	}



	/**
	 * Reloads the rows for editOrderNum: it empties coll, refreshes the shown name, then starts a
	 * full rebuild. Called after a delete, a rescan or a pick in the list dialog.
	 */
	public void listChange() {

		int  cnt;

		songOrder  songorder = new songOrder();
		NoMake = false;

		if ( coll != null ) {
			cnt = coll.size();
		} else {
			cnt = 0;
		}

		RowExpand  r;
		// Walks backwards so that removing index i leaves lower indices in place. Null rows are
		// left where they are.
		for ( int i=cnt-1; i>=0; i-- ) {
			r = coll.get(i);
			if ( r != null ) {
				r.deleAllChild();
				coll.remove(i);
			}
		}

		ListNameStr = songorder.inqOrderListName(editOrderNum);
		// A missing or empty stored name falls back to the default name for a new list.
		if ( ListNameStr == null  ||  ListNameStr.equals("") ) {
			ListNameStr = songorder.getListNameForNew(editOrderNum);
		}
		listName.setText(ListNameStr);

		playbackListSort(coll, true);

	}


	private void listRename(String srcName, String dstName) {

		boolean  chk = false;

		if ( dstName != null  &&  dstName.length() > 0 ) {

			songOrder  songorder = new songOrder();
    		String  mfname = songorder.makeSortOrderFname(editOrderNum);
    		// Loads the stored order first, so the save keeps its IDs and only the name changes.
    		songorder.loadOrderByFname(mfname, false);
			songorder.setListName(dstName);
			chk = songorder.saveOrder(editOrderNum);

		}

		// An empty name skips the save and leaves chk false, so it reaches the same error dialog
		// as a failed save.
		if ( chk ) {  // is succsess
			ListNameStr = dstName;
			listName.setText(ListNameStr);
		} else {
			errorDialog(getString(R.string.menu_eq_dialog_already_exist_str));
		}

	}


	public void listSaveAs(String src, String dst) {

		// editOrderNum already holds the fresh number chosen by saveasCommand, so the current
		// checks are written as a new list under the typed name.
		ListNameStr = dst;
		saveList(editOrderNum, ListNameStr);
		listName.setText(ListNameStr);

	}


	/**
	 * Builds the text field shared by the rename and save-as dialogs; their OK callbacks read it
	 * through edtInput.
	 */
	public void makeInputTextView(String srcName) {

		edtInput = new EditText(this);
		edtInput.setText(srcName);
		edtInput.setSingleLine();
		edtInput.setSelectAllOnFocus(true);

	}


	private void listSelectCommand(String listName) {

		PlayList2SelectDLg dlg = new PlayList2SelectDLg(this);
		dlg.show(listName);

	}


	private void deleteCommand(String listName) {

		// Kept in a field so the OK callback can read it after this method returns.
		srcName = listName;

		AlertDialog.Builder  dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_delete_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_inq_name_str) + " " + srcName);

		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listDelete(srcName);
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.show();

	}


	public void renameCommand(String listName) {

		srcName = listName;

		AlertDialog.Builder  dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_rename_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_rename_src_str)+": "+srcName);
		makeInputTextView(srcName);

		dlg.setView(edtInput);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listRename(srcName, edtInput.getText().toString());
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.show();

	}


	public void saveCommand() {

		saveList(editOrderNum, ListNameStr);

	}


	public void newCommand() {

    	songOrder  songorder = new songOrder();
    	// Takes a fresh list number and saves the current checks into it straight away, under the
    	// default name.
    	editOrderNum = songorder.getNewListNum();

    	ListNameStr = songorder.getListNameForNew(editOrderNum);
		saveList(editOrderNum, ListNameStr);

    	listName.setText(ListNameStr);

	}


	public void saveasCommand(String listName) {

		// The fresh number is taken before the dialog opens so that listSaveAs can save into it.
		// Cancel and dismissing both restore the saved number.
		StackEditOrderNum = editOrderNum;
		srcName = listName;

		songOrder  songorder = new songOrder();
    	editOrderNum = songorder.getNewListNum();

		AlertDialog.Builder  dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_save_as_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_input_name_str));
		makeInputTextView(srcName);

		dlg.setView(edtInput);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listSaveAs(srcName, edtInput.getText().toString());
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editOrderNum = StackEditOrderNum;
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				editOrderNum = StackEditOrderNum;
			}
		});
		dlg.show();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Group numbers only set menu order. LIST_NAME is not in the menu and is reached only
		// through the name bar button.
		menu.add(0, LIST_SET, 0, R.string.playback_list_setup_str);
		if ( paidUse ) {
			menu.add(1, LIST_NEW, 0, R.string.menu_list_dialog_new_str);
		}
		menu.add(2, LIST_SAVE, 0, R.string.menu_list_dialog_save_str);
		if ( paidUse ) {
			menu.add(3, LIST_SAVE_AS, 0, R.string.menu_list_dialog_save_as_str);
		}
		menu.add(4, LIST_RENAME, 0, R.string.menu_list_dialog_rename_str);
		menu.add(5, LIST_VIEW_ORDER, 0, R.string.menu_list_dialog_sort_str).setIcon(R.drawable.ic_menu_list);
		if ( paidUse ) {
			menu.add(6, LIST_DELETE, 0, R.string.menu_list_dialog_delete_str);
		}
		menu.add(7, MENU_SD_SCAN, 0, R.string.menu_sd_scan_str);
		menu.add(8, LIST_CANCEL, 0, R.string.menu_exit_str).setIcon(R.drawable.ic_menu_exit);

		return true;

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean  retval = true;
		int  id = item.getItemId();

		// Only command IDs go to commandExec; any other item falls through to the framework.
		switch ( id )  {
			case LIST_CANCEL:
			case LIST_SET:
			case LIST_NEW:
			case LIST_SAVE:
			case LIST_SAVE_AS:
			case LIST_DELETE:
			case LIST_RENAME:
			case LIST_VIEW_ORDER:
			case MENU_SD_SCAN:
				commandExec(id);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}

		return  retval;

	}




	private MyTextButton makeButton(int id, int textId, int hmax) {

		String  str = getString(textId);
		MyTextButton  but = new MyTextButton(this, commandObj, 5, hmax, 1, str, null, Color.argb(255, 255, 255, 255));
		but.setId(id);

		return  but;

	}


	/**
	 * Same as makeButton except that it passes an extra true argument to MyTextButton.
	 */
	private MyTextButton makeButtonB(int id, int textId, int hmax) {

		String  str = getString(textId);
		MyTextButton  but = new MyTextButton(this, commandObj, 5, hmax, 1, str, null, Color.argb(255, 255, 255, 255),
				true);
		but.setId(id);

		return  but;

	}



	/**
	 * Fills coll with one row per music track that the media store lists and
	 * envConst.streamPCMusable accepts. It sorts those rows by ascending ID, then checks the rows
	 * the stored order names. Returns the number of tracks; when there are none, it adds a single
	 * message row with ID -1 and returns 0.
	 */
	private int makeAllPlayList(ArrayList<RowExpand> coll, int  editOrderNum) {

		int		cnt = 0;
		Uri  media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;  // external
		String[]  projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };	// _ID, _DATA
		// Selects only rows flagged as music. The projection puts the ID in column 0 and the file
		// path in column 1.
		String	selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

		Cursor  cursor = getContentResolver().query(media, projection, selection, null, null);
		if ( cursor != null ) {
			while ( cursor.moveToNext() ) {
				if ( envConst.streamPCMusable(cursor.getString(1)) ) {
					cnt++;
					coll.add(new RowExpand(RowExpand.parseIntFromStr(cursor.getString(0)),
							this)
					);
				}
			}
			cursor.close();

			//　IDの昇順に挿し込み法でソート
			RowExpand  r1;
			RowExpand  r2;
			int  id;
			int  n;
			int  j;
			// Insertion sort: calcIDSortNum binary-searches the sorted prefix of length i, then
			// rows n..i-1 shift up by one. E.g. prefix IDs 3, 8, 15 and new ID 10 give n = 2, so
			// 15 moves to index 3 and 10 goes to index 2.
			for ( int i=1; i<cnt; i++ ) {
				r1 = coll.get(i);
				id = r1.getID();
				n = calcIDSortNum(coll, i, id);
				if ( n < i ) {
					for ( j=i-1; j>=n; j-- ) {
						r2 = coll.get(j);
						coll.set(j+1, r2);
					}
					coll.set(n, r1);
				}
			}
		}


		// オーダーリスト読み込み
		if ( cnt > 0 ) {

			songOrder  songorder = new songOrder();
			songorder.loadOrder(editOrderNum);
			int  n = songorder.getIDlength();
			if ( n > 0 ) {

				// A stored order of just -1 means every track. Any other order checks only the
				// tracks whose IDs are found, and IDs no longer in the media store are skipped.
				if ( n > 1  ||  songorder.getIDbyNum(0) != -1 ) {

					int  mid;
					for ( int  i=0; i<n; i++ ) {
						int  id = songorder.getIDbyNum(i);
						if ( id >= 0 ) {
							// This binary search relies on the ID order built above.
							mid = calcSameID(coll, cnt, id);
							if ( mid >= 0 ) {
								RowExpand  r1 = coll.get(mid);
								if ( r1 != null )
									r1.setChecked(true);
							}
						}
					}

				} else {
					for ( int i=0; i<cnt; i++ ) {
						RowExpand  r1 = coll.get(i);
						if ( r1 != null )
							r1.setChecked(true);
					}
				}

			}

		} else {

			coll.add( new RowExpand(-1, getString(R.string.no_song_list_str)) );

		}

		return cnt;

	}


	/**
	 * Binary search over the first cnt rows, which must be sorted by ascending ID. Returns the
	 * index of a row with this ID, or -1 minus the insertion point when the ID is absent; e.g.
	 * searching 10 in 3, 8, 15 returns -3.
	 */
	private int calcSameID(ArrayList<RowExpand> coll, int cnt, int id) {

		boolean  bool = false;

		int  rstart = 0;
		int  i = 0;
		int  rend = cnt - 1;

		while ( (!bool) && (rstart <= rend) ) {
			i = (rstart + rend) / 2;
			RowExpand  r1 = coll.get(i);
			int  wid = r1.getID();
			if ( id < wid )
				rend = i -1;
			else if ( id > wid )
				rstart = i + 1;
			else
				bool = true;
		}

		int   mynum;
		if ( bool ) {
			mynum = i;
		} else {
			mynum = -1 - (rend+1);
		}

		return  mynum;

	}


	/**
	 * The same search as calcSameID, but it returns the insertion point itself when the ID is
	 * absent, so the result is an index in 0..cnt.
	 */
	private int calcIDSortNum(ArrayList<RowExpand> coll, int cnt, int id) {

		boolean  bool = false;

		int  rstart = 0;
		int  i = 0;
		int  rend = cnt - 1;

		while ( (!bool) && (rstart <= rend) ) {
			i = (rstart + rend) / 2;
			RowExpand  r1 = coll.get(i);
			int  wid = r1.getID();
			if ( id < wid )
				rend = i -1;
			else if ( id > wid )
				rstart = i + 1;
			else
				bool = true;
		}

		int   mynum;
		if ( bool ) {
			mynum = i;
		} else {
			mynum = rend+1;
		}

		return  mynum;

	}



	/**
	 * State handed to the worker thread that playbackListSort starts.
	 */
	private ArrayList<RowExpand>  pblsColl = null;
	private boolean  pblsReadAll = false;
	private progressDLg  progress = null;

	/**
	 * Builds or re-sorts the rows off the UI thread behind a progress dialog. With readAll true
	 * the rows are first scanned from the media store; with false the current rows are only
	 * re-sorted. The adapter's list is empty while the thread runs and is refilled on the UI
	 * thread when it ends.
	 */
	private void playbackListSort(ArrayList<RowExpand> coll, boolean readAll) {

		final Handler  handler = new Handler();

		pblsColl = coll;
		pblsReadAll = readAll;

		// The progress maximum starts at the current row count and is reset to the built count
		// inside the thread.
		progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l, 0, pblsColl.size(), 0);
		ProgressDialog dialog = progress.show();

		// If the dialog did not show, no work is started.
		if ( dialog.isShowing() ) {

			// the thread makes its own list: the list view's rows change on the UI thread only
			pblsColl = new ArrayList<RowExpand>(coll);
			coll.clear();
			songAdap.notifyDataSetChanged();

			new Thread() {

				@SuppressWarnings("deprecation")
				@Override
				public void run()  {

					if ( pblsColl == null  ||  !NoMake ) {

						int  i;

						// i is the row count to sort. A scan that finds no tracks gives 0, which
						// leaves only the message row and skips sorting.
						if ( pblsReadAll ) {
							i = makeAllPlayList(pblsColl, editOrderNum);
						} else {
							i = pblsColl.size();
						}

						dialog.setMax(i);

						if ( i > 0 ) {
							playbackExecListSort(pblsColl);
						}

					}

					// Marks the rows as built, so a recreated activity reuses them instead of
					// scanning again.
					NoMake = true;

					// Runs on the UI thread that created the handler: it closes the dialog, then
					// puts the finished rows back into the adapter's list.
					handler.post(new Runnable(){
						public void run() {
							if ( dialog.isShowing() ) {
								dialog.dismiss();
							}
							coll.addAll(pblsColl);
							songAdap.notifyDataSetInvalidated();
						}
					});

				}

			}.start();

		}

	}


	/**
	 * Sorts the rows by the user's sort keys and rebuilds coll as a header row ("all", ID -1,
	 * expanded) followed by one new level-1 row per track. Each track row is also added as the
	 * header's child and keeps its checked state. Progress advances with each inserted row.
	 */
	private void playbackExecListSort(ArrayList<RowExpand> coll) {

		int  sortOrderCnt;
		int  i;
		int  n;
		int  cnt = 0;

		changedPBorder  cpbo = new changedPBorder(changedPBorder.SORT_FOR_EDIT);
		songOrder  songorder = new songOrder();
		int[]  sortOrder = songorder.getRightSongOrder(cpbo.sortOrder);
		if ( sortOrder != null ) {
			sortOrderCnt = sortOrder.length;
		} else {
			sortOrderCnt = 0;
		}

		// A header from an earlier build is dropped together with its children; the flat track
		// rows after it stay to be re-sorted.
		if ( coll != null  &&  coll.size() > 0 ) {
			RowExpand r1 = coll.get(0);
			if ( r1 != null  &&  r1.getChildren() != null ) {
				r1.deleAllChild();
				coll.remove(0);
			}
		}

		// Copies every row and child with an ID of 0 or more into fresh rows, so header and
		// message rows drop out.
		ArrayList<RowExpand>  wcoll = convertRowexpandToTaira(coll);
		if ( wcoll == null ) {  // no song, just the message row
			return;
		}
		n = wcoll.size();
		int[] ids = new int[n];
		if ( ids != null ) {

			// ids holds indices into wcoll, so the sort moves indices, not rows.
			for ( i=0; i<n; i++ ) {
				RowExpand r1 = wcoll.get(i);
				if ( r1 != null ) {
					ids[cnt] = i;
					cnt++;
				}
			}

			progress.setPos(0);

			int j;
			int k;
			int n1;

			// 挿し込み法でソート
			for ( i=1; i<cnt; i++ ) {
				// calcIDsSortNum finds where wcoll[k] goes among the first i sorted indices. A key
				// equal to an existing one is inserted at that entry's position, ahead of it.
				k = ids[i];
				RowExpand r1 = wcoll.get(k);
				n1 = calcIDsSortNum(wcoll, ids, i, r1, sortOrder, sortOrderCnt);
				if ( n1 < i ) {
					for ( j=i-1; j>=n1; j-- ) {
						ids[j+1] = ids[j];
					}
					ids[n1] = k;
				}
				progress.setPos(i);
			}

			// The old rows are removed only after sorting; wcoll holds copies and no longer
			// depends on coll.
			for ( i=coll.size()-1; i>=0; i-- )
				coll.remove(i);

			RowExpand  r1 = new RowExpand(-1, this, getString(R.string.playback_list_all_str), RowExpand.DATA_FOR_ID);
			r1.setExpand(true);
			coll.add(r1);

			for ( i=0; i<cnt; i++ ) {

				RowExpand r3 = wcoll.get(ids[i]);
				RowExpand r2 = new RowExpand(r3.getID(), this);
				r2.setLevel(1);
				r2.setChecked(r3.getChecked());
				coll.add(r2);
				r1.addChild(r2);

			}

			ids = null;

			progress.setPos(cnt);

		}

	}


	/**
	 * Binary search, using compareRowExpand, for where r1 belongs among the rows named by
	 * ids[0..cnt-1]. Returns a matching position or the insertion point.
	 */
	private int calcIDsSortNum(ArrayList<RowExpand> coll, int[] ids, int cnt, RowExpand r1, int[] sortOrder, int sortOrderCnt) {

		boolean  bool = false;

		int  rstart = 0;
		int  i = 0;
		int  rend = cnt - 1;

		while ( (!bool) && (rstart <= rend) ) {

			i = (rstart + rend) / 2;

			RowExpand  r2 = coll.get(ids[i]);
			int flag = compareRowExpand(r1, r2, sortOrder, sortOrderCnt);
			if ( flag < 0 ) {
				rend = i -1;
			} else if ( flag > 0 ) {
				rstart = i + 1;
			} else {
				bool = true;
			}

		}

		int   mynum;
		if ( bool ) {
			mynum = i;
		} else {
			mynum = rend+1;
		}

		return  mynum;

	}


	/**
	 * Compares two rows key by key in sortOrder's priority. The first key that differs decides,
	 * giving -1 or 1; 0 means every key ties. SORT_BY_SAVE_TIME compares IDs and track compares
	 * numbers; artist, album and any other key compare strings, with other keys using the title.
	 * E.g. with keys artist then track, equal artists and tracks 2 and 5 give -1.
	 */
	public int compareRowExpand(RowExpand r1, RowExpand r2, int[] sortOrder, int sortOrderCnt) {

		int rtn = 0;
		int	k;
		int id1;
		int id2;

		for ( int i=0; i<sortOrderCnt; i++ ) {
			k = sortOrder[i];
			if ( k == changedPBorder.SORT_BY_SAVE_TIME ) {  // ID
				id1 = r1.getID();
				id2 = r2.getID();
				if ( id1 < id2 )
					return -1;
				else if ( id1 > id2 )
					return  1;
			}
			else if ( k == changedPBorder.SORT_BY_TRACK ) {  // track
				id1 = r1.getTrack();
				id2 = r2.getTrack();
				if ( id1 < id2 )
					return -1;
				else if ( id1 > id2 )
					return  1;
			} else {
				String str1;
				String str2;
				if ( k == changedPBorder.SORT_BY_ARTIST ) {  // artist
					str1 = r1.getArtist();
					str2 = r2.getArtist();
				}
				else if ( k == changedPBorder.SORT_BY_ALBUM ) {  // album
					str1 = r1.getAlbum();
					str2 = r2.getAlbum();
				} else {
					str1 = r1.getTitle();
					str2 = r2.getTitle();
				}
				// String.compareTo orders by UTF-16 code units, so case and accents sort by code
				// value rather than by locale.
				k = str1.compareTo(str2);
				if ( k < 0 )
					return -1;
				else if ( k > 0 )
					return 1;
			}
		}

		return rtn;

	}

	/**
	 * True only when r1 sorts strictly after r2.
	 */
	public boolean isLeftBig(RowExpand r1, RowExpand r2, int[] sortOrder, int sortOrderCnt) {

		int flag = compareRowExpand(r1, r2, sortOrder, sortOrderCnt);

		if ( flag > 0 )
			return true;
		else
			return false;

	}


	/**
	 * ID and checked state of one row, as gathered by conv2RowexpandToIds.
	 */
	private class IdsClass {
		boolean  checked;
		int  id;
	}


	/**
	 * Returns a flat list of fresh rows for every row and child with an ID of 0 or more, keeping
	 * the checked state, or null when there are none.
	 */
	private ArrayList<RowExpand>  convertRowexpandToTaira(ArrayList<RowExpand> coll) {

		ArrayList<RowExpand>  ocoll = null;
		int  n = conv2RowexpandGetAllcnt(coll);

		if ( n > 0 ) {

    		IdsClass[] ids = new IdsClass[n];

    		int  cnt = conv2RowexpandToIds(coll, ids, 0);
    		if ( cnt > 0 ) {

    			ocoll = new ArrayList<RowExpand>();

    			for ( int i=0; i<cnt; i++ ) {
    				RowExpand  r = new RowExpand(ids[i].id, this);
    				r.setChecked(ids[i].checked);
    				ocoll.add(r);
    			}

    		}

    		return ocoll;

		}

		return ocoll;

	}


	/**
	 * Depth-first walk that writes each row's ID and checked state from index cnt onward and
	 * returns the next free index. A row with a negative ID is written but not counted, so the
	 * next row overwrites that slot. A row's children are written right after it.
	 */
	private int conv2RowexpandToIds(ArrayList<RowExpand> coll, IdsClass[] ids, int cnt) {

		RowExpand  r;
		ArrayList<RowExpand>  c;
		int  n = coll.size();

		for ( int i=0; i<n; i++ ) {

			r = coll.get(i);
			if ( r != null ) {
				ids[cnt] = new IdsClass();
				ids[cnt].id = r.getID();
				if ( ids[cnt].id >= 0 ) {
					ids[cnt].checked = r.getChecked();
					cnt++;
				}
				c = r.getChildren();
				if ( c != null ) {
					cnt = conv2RowexpandToIds(c, ids, cnt);
				}
			}

		}

		return cnt;

	}


	/**
	 * Counts rows at every depth, including rows with negative IDs, so the result can size arrays
	 * for conv2RowexpandToIds.
	 */
	private int conv2RowexpandGetAllcnt(ArrayList<RowExpand> coll) {

		RowExpand  r;
		ArrayList<RowExpand>  c;
		int  cnt = 0;
		int  n = coll.size();

		if ( n > 0 ) {
			cnt += n;
			for ( int i=0; i<n; i++ ) {
				r = coll.get(i);
				if ( r != null ) {
					c = r.getChildren();
					if ( c != null ) {
						cnt += conv2RowexpandGetAllcnt(c);
					}
				}
			}
		}

		return cnt;

	}


	/**
	 * Error dialog with a single OK button that only closes it.
	 */
	public void errorDialog(String errorMsg) {

		AlertDialog.Builder  dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_eq_dialog_error_str));
		dlg.setMessage(errorMsg);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.show();

	}



	/**
	 * List picker whose change callback switches editing to the chosen list number and reloads the
	 * rows.
	 */
	class PlayList2SelectDLg extends PlayListSelectDLg {

		PlayList2SelectDLg(Context cont) {
			super(cont);
		}

		@Override
		public void change(int edOrderNum) {
			editOrderNum = edOrderNum;
			listChange();
		}

	}


	/**
	 * Given to the buttons and the name view; exec forwards an ID to commandExec.
	 */
	public class APplayerCommand extends playerCommand {

		@Override
		public void exec(int id) {
			commandExec(id);
		}

	};


	/**
	 * Sort-key holder whose finish saves new keys and re-sorts the current rows without a rescan.
	 */
	public class APchangedPBorder extends changedPBorder {

		APchangedPBorder(int  forWhat) {
			super(forWhat);
		}

		@Override
		public void finish(int[] order) {

	    	APchangedPBorder  cpbo = new APchangedPBorder(changedPBorder.SORT_FOR_EDIT);
			if ( cpbo != null ) {
				// When set returns false, nothing is saved and the rows stay as they are.
				if ( cpbo.set(order) ) {
					cpbo.save();
					NoMake = false;
					playbackListSort(coll, false);
				}
			}

		}

	};

}
