/*
 * Shared constants: broadcast action names, the default equalizer decibel range, band count,
 * preset name and mode, plus a file-extension test.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

public class envConst {
	
	public static final String ACTION_MUSIC_SCANNER_FINISHED = "jp.taldatia.audioplayerwithgeqplatinum.ACTION_MUSIC_SCANNER_FINISHED";
	public static final String ACTION_RELOAD_SONG_LIST       = "jp.taldatia.audioplayerwithgeqplatinum.ACTION_RELOAD_SONG_LIST";
	public static final String ACTION_MUSIC_UNMOUNTED        = "jp.taldatia.audioplayerwithgeqplatinum.ACTION_MUSIC_UNMOUNTED";

	public static final double minDecibel     = -12.0;
	public static final double maxDecibel     =  12.0;
	public static final int eqDivideCnt       = 10;
	public static final String eqNameDefault  = "Normal";
	public static final int EQmodeDefault     = 0;

	public envConst() {

	}

	/**
	 * True only for mp3 or wav in any case. A name without a dot is tested whole, so "mp3" passes.
	 */
	public static boolean streamPCMusable(String fname) {
		boolean rtn = false;
		int x = fname.lastIndexOf('.');      // .ext の部分を抜き出す
		String extent = fname.substring(x+1).toLowerCase();
		if (extent.equals("mp3") || extent.equals("wav")) {
			rtn = true;
		}
		return rtn;
	}
}
