/*
 * Keeps the player's equalizer and display settings in memory, starting from fixed defaults, and
 * moves them to and from a SharedPreferences file opened with the context and mode given at
 * construction. getParameters loads a saved set only when its stored marker equals prefID, and
 * saveParameters writes every field back, storing each double as an int scaled by 1000. The
 * individual setters change memory only, while setParameters replaces everything and saves at
 * once. It also resolves a MediaStore audio ID to its file path.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

public class envWithGEQ {

	/**
	 * Written on every save and compared on load; a file without a matching value is ignored.
	 */
	private final long prefID         = 123456;
	private final String prefName     = "AudioPlayerWithEQplatinum";
	/**
	 * Current key names for mode and boost. The boost also has a legacy key "eqBoost", which saves
	 * remove and loads inspect first.
	 */
	private final String eqModeTagStr = "eqMode3";
	private final String eqBoostTagStr= "eqBoost3";
	private final double eqBoostDef   = 5.0;   // default eqBoost value

	private Context Scontxt;
	/**
	 * Passed unchanged as the mode argument of getSharedPreferences.
	 */
	private int Smode;

	private boolean SeqBarViewUse, SopenGEQ, SdirectOn;
	private boolean SplayAllSongs, SplayShuffle, SnoiseCanceler;
	private int SsongNum;
	private int SbackgroundColor, SmaxCurTransparent, SCurTitleColor, SCurShadowColor, STitleTxtSize,
				SArtistTxtSize, SAlbumTxtSize;
	private String SeqName;
	private int SeqMode;
	private double SminDecibel, SmaxDecibel, SeqBoost;
	private long SdivideCnt;
	/**
	 * One entry per band, parallel to Svalues. Both are indexed up to SdivideCnt, and both are
	 * null after setParameters with a count of zero or less.
	 */
	private long Shzs[];
	private double Svalues[];
	private double SVolumeLeft, SVolumeRight;

	envWithGEQ(Context contxt, int mode) {
		Scontxt = contxt;
		Smode = mode;

		SeqBarViewUse = false;
		SsongNum = -1;
		SeqName = new String(envConst.eqNameDefault);
		SopenGEQ = false;
		SdirectOn = false;
		SplayAllSongs = true;
		SplayShuffle = false;
		SnoiseCanceler = true;
		SbackgroundColor = 1;
		SmaxCurTransparent = 184;               // curtain transparent
		SCurTitleColor = Color.argb(164,255,0,0);
		SCurShadowColor = Color.argb(192,0,0,255);
		STitleTxtSize = 30;
		SArtistTxtSize = 18;
		SAlbumTxtSize = 18;
		SeqMode = envConst.EQmodeDefault;
		SeqBoost = eqBoostDef;
		SdivideCnt = envConst.eqDivideCnt;
		SminDecibel = envConst.minDecibel;
		SmaxDecibel = envConst.maxDecibel;
		SVolumeLeft = SVolumeRight = 1.0;

		// SdivideCnt was just set to eqDivideCnt, so this branch always runs and fills all 10 band
		// frequencies.
		Shzs = new long[(int)SdivideCnt];
		if (SdivideCnt >= envConst.eqDivideCnt) {
			Shzs[0] = 32;
			Shzs[1] = 64;
			Shzs[2] = 125;
			Shzs[3] = 250;
			Shzs[4] = 500;
			Shzs[5] = 1000;
			Shzs[6] = 2000;
			Shzs[7] = 4000;
			Shzs[8] = 8000;
			Shzs[9] = 16000;
		}
		Svalues = new double[(int)SdivideCnt];
		for (int i = 0; i < SdivideCnt; ++i) {
			Svalues[i] = 0.0;
		}
	}

	public void saveParameters() {

		SharedPreferences pref = Scontxt.getSharedPreferences(prefName, Smode);
		SharedPreferences.Editor editor = pref.edit();

		// Removing the legacy key makes the next getParameters fall back to its default 100000,
		// i.e. 100.0, and read eqBoostTagStr instead.
		editor.remove("eqBoost");
		editor.putInt("prefID", (int)prefID);
		// Doubles are stored as int thousandths, truncated toward zero: a boost of 5.0 becomes
		// 5000, -12.0 becomes -12000, and 1.2345 comes back as 1.234.
		editor.putInt(eqBoostTagStr, (int)(1000*SeqBoost));
		editor.putInt("minDecibel", (int)(1000*SminDecibel));
		editor.putInt("maxDecibel", (int)(1000*SmaxDecibel));
		editor.putInt("divideCnt", (int)SdivideCnt);

		String s;
		// Writes keys hzs0 to hzsN-1 and values0 to valuesN-1, so both arrays must hold at least
		// SdivideCnt entries.
		for (int i = 0; i < SdivideCnt; ++i) {
			s = "hzs" + String.valueOf(i);
			editor.putInt(s, (int)Shzs[i]);
		}

		for (int i = 0; i < SdivideCnt; ++i) {
			s = "values" + String.valueOf(i);
			editor.putInt(s, (int)(Svalues[i]*1000.0));
		}

		editor.putInt("lastSongNum", SsongNum);
		editor.putString("EqName", SeqName);
		editor.putInt("backgroundColor", SbackgroundColor);
		editor.putInt("maxCurTransparent", SmaxCurTransparent);
		editor.putInt("CurTitleColor", SCurTitleColor);
		editor.putInt("CurShadowColor", SCurShadowColor);
		editor.putInt("TitleTxtSize", STitleTxtSize);
		editor.putInt("ArtistTxtSize", SArtistTxtSize);
		editor.putInt("AlbumTxtSize", SAlbumTxtSize);
		editor.putInt(eqModeTagStr, SeqMode);

		editor.putBoolean("playAllSongs", SplayAllSongs);
		editor.putBoolean("playShuffle", SplayShuffle);
		editor.putBoolean("noiseCanceler", SnoiseCanceler);
		editor.putBoolean("eqBarViewUse", SeqBarViewUse);
		editor.putBoolean("openGEQ", SopenGEQ);
		editor.putBoolean("directOn", SdirectOn);
		editor.putInt("VolumeLeft", (int)(1000.0*SVolumeLeft));
		editor.putInt("VolumeRight", (int)(1000.0*SVolumeRight));

		// commit writes synchronously before returning.
		editor.commit();
	}

	public void setParameters(
		double minDecibel, double maxDecibel, long divideCnt, long[] hzs, double[] values,
		int songNum, String eqName, int backgroundColor, int maxCurTransparent,
		int CurTitleColor, int CurShadowColor, int TitleTxtSize, int ArtistTxtSize, int AlbumTxtSize,
		int eqMode,
		boolean openGEQ, boolean directOn,
		boolean eqBarViewUse, boolean playAllSongs, boolean playShuffle, boolean noiseCanceler,
		double eqBoost,
		double VolumeLeft, double VolumeRight
	) {
		SeqBoost = eqBoost;
		SminDecibel = minDecibel;
		SmaxDecibel = maxDecibel;
		SdivideCnt = divideCnt;
		Shzs = null;
		Svalues = null;
		// Copies element by element, so hzs and values need at least divideCnt entries, and later
		// changes to them do not reach this object. A count of zero or less leaves both arrays
		// null.
		if (SdivideCnt > 0) {
			Shzs = new long[(int)SdivideCnt];
			for (int i = 0; i < SdivideCnt; ++i) {
				Shzs[i] = hzs[i];
			}
			Svalues = new double[(int)SdivideCnt];
			for (int i = 0; i < SdivideCnt; ++i) {
				Svalues[i] = values[i];
			}
		}

		SsongNum = songNum;
		SeqName = eqName;
		SopenGEQ = openGEQ;
		SdirectOn = directOn;
		SbackgroundColor = backgroundColor;
		SmaxCurTransparent = maxCurTransparent;
		SCurTitleColor = CurTitleColor;
		SCurShadowColor = CurShadowColor;
		STitleTxtSize = TitleTxtSize;
		SArtistTxtSize = ArtistTxtSize;
		SAlbumTxtSize = AlbumTxtSize;
		SeqMode = eqMode;
		SeqBarViewUse = eqBarViewUse;
		SplayAllSongs = playAllSongs;
		SplayShuffle = playShuffle;
		SnoiseCanceler = noiseCanceler;
		SVolumeLeft = VolumeLeft;
		SVolumeRight = VolumeRight;
		saveParameters();
	}

	public void setSongNum(int songNum) {
		SsongNum = songNum;
	}

	public void setBackgroundColor(int backgroundColor) {
		SbackgroundColor = backgroundColor;
	}

	public void setMaxCurTransparent(int maxCurTransparent) {
		SmaxCurTransparent = maxCurTransparent;
	}

	public void setCurTitleColor(int CurTitleColor) {
		SCurTitleColor = CurTitleColor;
	}

	public void setCurShadowColor(int CurShadowColor) {
		SCurShadowColor = CurShadowColor;
	}
	
	public void setTitleTxtSize(int TitleTxtSize) {
		STitleTxtSize = TitleTxtSize;
	}
	
	public void setArtistTxtSize(int ArtistTxtSize) {
		SArtistTxtSize = ArtistTxtSize;
	}
	
	public void setAlbumTxtSize(int AlbumTxtSize) {
		SAlbumTxtSize = AlbumTxtSize;
	}
	
	public void setPlayAllSongs(boolean playAllSongs) {
		SplayAllSongs = playAllSongs;
	}
	
	public void setPlayShuffle(boolean playShuffle) {
		SplayShuffle = playShuffle;
	}
	
	public void setNoiseCanceler(boolean noiseCanceler) {
		SnoiseCanceler = noiseCanceler;
	}
	
	public void setEqBoost(double eqBoost) {
		SeqBoost = eqBoost;
	}
	public void setEqBarViewUse(boolean eqBarViewUse) {
		SeqBarViewUse = eqBarViewUse;
	}
	public void setEQname(String eqName) {
		SeqName = eqName;
	}
	/**
	 * Reallocates with the current SdivideCnt, so the count must already be set and values must be
	 * at least that long; setEQhzs works the same way.
	 */
	public void setEQvalues(double[] values) {
		Svalues = new double[(int)SdivideCnt];
		for (int i = 0; i < SdivideCnt; ++i) {
			Svalues[i] = values[i];
		}
	}
	
	public void setEQhzs(long[] hzs) {
		Shzs = new long[(int)SdivideCnt];
		for (int i = 0; i < SdivideCnt; ++i) {
			Shzs[i] = hzs[i];
		}
	}

	public void setEQmode(int eqMode) {
		SeqMode = eqMode;
	}

	public void setEQopenGEQ(boolean openGEQ) {
		SopenGEQ = openGEQ;
	}

	public void setEQdirectOn(boolean directOn) {
		SdirectOn = directOn;
	}

	public void setVolumeLR(double VolumeLeft, double VolumeRight) {
		SVolumeLeft = VolumeLeft;
		SVolumeRight = VolumeRight;
	}

	public void getParameters() {

		SharedPreferences pref = Scontxt.getSharedPreferences(prefName, Smode);

		// A missing prefID reads as 0 and fails the match, which leaves every field at its current
		// value, such as the constructor defaults.
		long key = pref.getInt("prefID", 0);
		if (key != prefID) {
			return;
		}
		// Trace: with no legacy key, the default gives 100.0, so the value under eqBoostTagStr is
		// read, defaulting to 5000, i.e. 5.0. A legacy value such as 3000 gives 3.0 and is kept.
		SeqBoost = pref.getInt("eqBoost", 100000) / 1000.0;       // for backward compatibility
		if (SeqBoost == 100.0 || SeqBoost == 4.0) {               // for backward compatibility
			SeqBoost = pref.getInt(eqBoostTagStr, (int)(1000*eqBoostDef)) / 1000.0;
		}
		SminDecibel = pref.getInt("minDecibel", (int)(1000*envConst.minDecibel)) / 1000.0;
		SmaxDecibel = pref.getInt("maxDecibel", (int)(1000*envConst.maxDecibel)) / 1000.0;

		SdivideCnt = pref.getInt("divideCnt", envConst.eqDivideCnt);
		// Unlike setParameters, a stored count of zero or less keeps the previous arrays. Absent
		// band keys read as 0.
		if (SdivideCnt > 0) {
			Shzs = new long[(int)SdivideCnt];
			for (int i = 0; i < SdivideCnt; ++i) {
				String s = "hzs" + String.valueOf(i);
				Shzs[i] = pref.getInt(s, 0);
			}
			Svalues = new double[(int)SdivideCnt];
			for (int i = 0; i < SdivideCnt; ++i) {
				String s = "values" + String.valueOf(i);
				Svalues[i] = pref.getInt(s, 0) / 1000.0;
			}
		}

		// Absent keys fall back to the constructor's defaults, except lastSongNum, which reads as
		// 0 instead of -1.
		SsongNum = pref.getInt("lastSongNum", 0);
		SeqName = pref.getString("EqName", envConst.eqNameDefault);
		SbackgroundColor = pref.getInt("backgroundColor", 1);
		SmaxCurTransparent = pref.getInt("maxCurTransparent", 184);
		SCurTitleColor = pref.getInt("CurTitleColor", Color.argb(164,255,0,0));
		SCurShadowColor = pref.getInt("CurShadowColor",Color.argb(192,0,0,255));
		STitleTxtSize = pref.getInt("TitleTxtSize", 30);
		SArtistTxtSize = pref.getInt("ArtistTxtSize", 18);
		SAlbumTxtSize = pref.getInt("AlbumTxtSize", 18);
		SeqMode = pref.getInt(eqModeTagStr, envConst.EQmodeDefault);
		SopenGEQ = pref.getBoolean("openGEQ", false);
		SdirectOn = pref.getBoolean("directOn", false);
		SeqBarViewUse = pref.getBoolean("eqBarViewUse", false);
		SplayAllSongs = pref.getBoolean("playAllSongs", true);
		SplayShuffle = pref.getBoolean("playShuffle", false);
		SnoiseCanceler = pref.getBoolean("noiseCanceler", true);
		SVolumeLeft = pref.getInt("VolumeLeft", 1000) / 1000.0;
		SVolumeRight = pref.getInt("VolumeRight", 1000) / 1000.0;
	}

	public double getMinDecibel() {
		return SminDecibel;
	}
	public double getMaxDecibel() {
		return SmaxDecibel;
	}
	public long getDivideCnt() {
		return SdivideCnt;
	}
	/**
	 * Returns the stored array itself, so writing into it changes this object's state and what the
	 * next save writes; getValues behaves the same.
	 */
	public long[] getHzs() {
		return Shzs;
	}
	public double[] getValues() {
		return Svalues;
	}
	public int getSongNum() {
		return SsongNum;
	}
	public String getEqName() {
		return SeqName;
	}
	public int getBackgroundColor() {
		return SbackgroundColor;
	}
	public int getMaxCurTransparent() {
		return SmaxCurTransparent;
	}
	public int getCurTitleColor() {
		return SCurTitleColor;
	}
	public int getCurShadowColor() {
		return SCurShadowColor;
	}
	public int getTitleTxtSize() {
		return STitleTxtSize;
	}
	public int getArtistTxtSize() {
		return SArtistTxtSize;
	}
	public int getAlbumTxtSize() {
		return SAlbumTxtSize;
	}
	public int getEQmode() {
		return SeqMode;
	}
	public boolean getEQopenGEQ() {
		return SopenGEQ;
	}
	public boolean getEQdirectOn() {
		return SdirectOn;
	}
	public boolean getEqBarViewUse() {
		return SeqBarViewUse;
	}
	public boolean getPlayAllSongs() {
		return SplayAllSongs;
	}
	public boolean getPlayShuffle() {
		return SplayShuffle;
	}
	public boolean getNoiseCanceler() {
		return SnoiseCanceler;
	}
	public double getEqBoost() {
		return SeqBoost;
	}
	public double getVolumeLeft() {
		return SVolumeLeft;
	}
	public double getVolumeRight() {
		return SVolumeRight;
	}

	/**
	 * Queries the external audio table for the DATA column of the row whose _ID equals ID and
	 * returns the first match. A negative ID, a null cursor or no row gives an empty string.
	 */
	public String getSongFileNameByID(int ID) {
		String fname = "";

		if (ID >= 0) {
			Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] projection = { MediaStore.Audio.Media.DATA };
			String selection = MediaStore.Audio.Media._ID + " = " + ID;
			Cursor cursor = Scontxt.getContentResolver().query(media, projection, selection, null, null);
			if (cursor != null && cursor.moveToNext()) {
				fname = cursor.getString(0);
			}
			// Closed whenever one was obtained, whether or not a row was found.
			if (cursor != null) {
				cursor.close();
			}
		}
		return fname;
	}
}
