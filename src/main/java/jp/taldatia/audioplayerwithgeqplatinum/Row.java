/*
 * Holds one audio track's display fields, keyed by its MediaStore _ID, and fills them on demand
 * with one content-provider query. A row built with an Activity stays unloaded until a getter
 * runs. That getter calls getRowDatas, which reads every column at once and then drops the
 * Activity, so later getters return the cached values. Getters and reset are synchronized, so
 * concurrent first reads run a single query.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Row {
	private int id;
	/**
	 * Non-null only while the row still needs loading; getRowDatas clears it after one attempt,
	 * whether or not a row was found.
	 */
	private Activity act;
	private String Artist;
	private String Title;
	private String Album;
	private int Track;
	private String Duration;
	private String FileName;
	
	Row(int ID, Activity activity){
		reset(ID, activity);
	}
	/**
	 * Builds a placeholder row that shows the message as its title; act is null, so its getters
	 * never query.
	 */
	Row(int ID, String errMsg){
		id = ID;
		act = null;
		Title = errMsg;
		Artist = "";
		Album = "";
		Track = 0;
		FileName = "";
		Duration = "";
	}
	Row(){
		id = -1;
		act = null;
		Title = null;
		Artist = null;
		Album = null;
		Track = 0;
		FileName = null;
		Duration = null;
	}
	/**
	 * Returns the row to the unloaded state, so the next getter queries for the new ID.
	 */
	public synchronized void reset(int ID, Activity activity){
		id = ID;
		act = activity;
		Title = null;
		Artist = null;
		Album = null;
		Track = 0;
		FileName = null;
		Duration = null;
	}

	public int getID(){
		return id;
	}
	public synchronized String getTitle(){
	    if(act != null){
	        getRowDatas();
	    }
		return Title;
	}
	public synchronized String getArtist(){
        if(act != null){
            getRowDatas();
        }
		return Artist;
	}
	public synchronized String getAlbum(){
        if(act != null){
            getRowDatas();
        }
		return Album;
	}
	public synchronized int getTrack(){
        if(act != null){
            getRowDatas();
        }
		return Track;
	}
	public synchronized String getDuration(){
        if(act != null){
            getRowDatas();
        }
		return Duration;
	}
	public synchronized String getFileName(){
        if(act != null){
            getRowDatas();
        }
		return FileName;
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
			    MediaStore.Audio.Media.DATA,
			    MediaStore.Audio.Media.DURATION,
			    MediaStore.Audio.Media.TRACK
			};
		
		String select = MediaStore.Audio.Media._ID + " == " + id;
		
		Cursor cursor = act.getContentResolver().query(
				media,		// content provider
				projection,		// columns to return for each row
				select,			// selection criteria
				null,	// selection criteria param list
				null );	// sort order

		// With no cursor or no matching row, the fields keep their reset values (null, Track 0).
		// act is still cleared below, so no retry happens.
		if(cursor != null){
			if(cursor.moveToNext()){
				Artist = cursor.getString(0);
				Title = cursor.getString(1);
				Album = cursor.getString(2);
				FileName = cursor.getString(3);
				// Duration arrives as milliseconds in text form; unparsable text gives -1, and -1
				// / 1000 is 0, so it shows as blank hours and 00:00.
				Duration = getTimeString( parseIntFromStr(cursor.getString(4)) / 1000 );
				Track = parseIntFromStr(cursor.getString(5));
			}
			cursor.close();
		}
		act = null;
	}


	/**
	 * Returns -1 for null or non-numeric text, because Integer.parseInt throws and the exception
	 * is swallowed.
	 */
	public static int parseIntFromStr(String str){
		int n = -1;
		try{
			n = Integer.parseInt(str);
		}catch(Exception e){}
		return n;
	}
	
	/**
	 * Formats seconds as a fixed-width clock. 3725 gives hh 1, mm 2, ss 5, so " 1:02:05". 125 has
	 * no hours, so three spaces pad the front before "02:05".
	 */
	public static String getTimeString(int sec){
		int hh, mm, ss;
		String wstr = "";
		
		ss = sec % 60;
		mm = (sec / 60) % 60;
		hh = (sec / 60) / 60;
		if(hh > 0){
			if(hh < 10) wstr += " ";
			wstr += hh + ":";
		}
		else wstr += "   ";
		wstr += String.format("%02d:%02d", mm, ss);
		return wstr;
	}
}
