/*
 * Models a node in a tree of audio entries. Each node carries a MediaStore _ID, an indent level,
 * checked and expand flags, and an optional child list linked back through parent. Title, artist,
 * album and track load lazily from MediaStore on the first getter call, but only for non-negative
 * IDs. Callers build the tree with addChild, tear it down with deleAllChild and test ancestry with
 * includeParents.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class RowExpand {
	/**
	 * Tags what a node stands for; reset stores it, and in this class it is only read back through
	 * getDataFor.
	 */
	public static final int DATA_FOR_ALL = 0;
	public static final int DATA_FOR_ID		= 1;
	public static final int DATA_FOR_ARTIST	= 2;
	public static final int DATA_FOR_ALBUM	= 3;
	public static final int DATA_FOR_TITLE	= 4;
	public static final int DATA_FOR_TRACK	= 5;
	private boolean checked = false;	// Def false
	/**
	 * Plain counter with no logic in this class; reset sets it back to 0.
	 */
	private int checkedCnt = 0;			// Def 0
	private int id;
	private int dataFor = DATA_FOR_ALL;
	private Activity act;
	private String Artist;
	private String Title;
	private String Album;
	private int Track;
	private int level;
	private ArrayList<RowExpand> children = null;
	private RowExpand parent;
	private boolean expand = false;

	RowExpand(int ID, Activity activity){
		reset(ID, activity, DATA_FOR_ALL);
	}
	/**
	 * Title is set after reset. For a non-negative ID, the first getter's query still replaces it
	 * if a matching row exists; for a negative ID the label stays.
	 */
	RowExpand(int ID, Activity activity, String str, int df){
		reset(ID, activity, df);
		Title = str;
	}
	RowExpand(int ID, String errMsg){
		id = ID;
		level = 0;
		act = null;
		Title = errMsg;
		Artist = "";
		Album = "";
		Track = 0;
		children = null;
		expand = false;
	}
	RowExpand(){
		id = -1;
		level = 0;
		act = null;
		Title = null;
		Artist = null;
		Album = null;
		Track = 0;
		children = null;
		expand = false;
	}
	public void reset(int ID, Activity activity, int df){
		dataFor = df;
		checked = false;
		checkedCnt = 0;
		id = ID;
		level = 0;
		act = activity;
		Title = null;
		Artist = null;
		Album = null;
		Track = 0;
		children = null;
		expand = false;
	}
	/**
	 * Clears the subtree depth-first, from the last child back, skipping null entries. children
	 * ends as null, so a later addChild starts a new list.
	 */
	public void deleAllChild(){
		RowExpand r;
		
		if(children != null && children.size() > 0){
			for (int i = children.size() - 1; i >= 0; i--) {
				r = children.get(i);
				if(r != null)
					r.deleAllChild();
			}
			children.clear();
			children = null;
		}
	}
	/**
	 * Creates the list on first use and sets the back link that includeParents follows.
	 */
	public void addChild(RowExpand child){
		if(children == null)
			children = new ArrayList<RowExpand>();
		children.add(child);
		child.parent = this;
	}
	public ArrayList<RowExpand> getChildren(){
		return children;
	}
	public void setLevel(int n){
		level = n;
	}
	public int getLevel(){
		return level;
	}
	public void setChecked(boolean chk){
		checked = chk;
	}
	public boolean getChecked(){
		return checked;
	}
	public void setCheckedCnt(int cnt){
		checkedCnt = cnt;
	}
	public int getCheckedCnt(){
		return checkedCnt;
	}
	public void setExpand(boolean exp){
		expand = exp;
	}
	public boolean getExpand(){
		return expand;
	}
	public int getDataFor(){
		return dataFor;
	}
	public int getID(){
		return id;
	}
	public String getTitle(){
		// Negative IDs mark entries with no MediaStore row, so they keep whatever Title the
		// constructor set.
		if(id >= 0 && act != null){
			getRowDatas();
		}
		return Title;
	}
	public String getArtist(){
		if(id >= 0 && act != null){
			getRowDatas();
		}
		return Artist;
	}
	public String getAlbum(){
		if(id >= 0 && act != null){
			getRowDatas();
		}
		return Album;
	}
	public int getTrack(){
		if(id >= 0 && act != null){
			getRowDatas();
		}
		return Track;
	}
	
	// Columns are read lazily from MediaStore on the first getter call
	private void getRowDatas(){
		Uri media;
		String[] projection;
	
			media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection = new String[] {
				    MediaStore.Audio.Media.ARTIST,
				    MediaStore.Audio.Media.TITLE,
				    MediaStore.Audio.Media.ALBUM,
				    MediaStore.Audio.Media.TRACK
				};
			String select = MediaStore.Audio.Media._ID + " == " + id;
			
			Cursor cursor = act.getContentResolver().query(
					media,		// content provider
					projection,		// columns to return for each row
					select,			// selection criteria
					null,	// selection criteria param list
					null );	// sort order

			if(cursor != null){
				if(cursor.moveToNext()){
					Artist = cursor.getString(0);
					Title = cursor.getString(1);
					Album = cursor.getString(2);
					Track = parseIntFromStr(cursor.getString(3));
				}
				cursor.close();
			}
		act = null;
	}
	/**
	 * Returns true when this node is a strict ancestor of chk, found by following parent links
	 * upward. With root→a→b, root.includeParents(b) checks b.parent (a), then a.parent (root), and
	 * returns true. A node is not its own ancestor, and reaching a null parent gives false.
	 */
	public boolean includeParents(RowExpand chk){
		boolean rtn = false;
		
		if(chk != null){
			if(chk.parent == this)
				rtn = true;
			else
				rtn = includeParents(chk.parent);
		}
		return rtn;
	}

	
	public static int parseIntFromStr(String str){
		int n = -1;
		try{
			n = Integer.parseInt(str);
		}catch(Exception e){}
		return n;
	}
}
