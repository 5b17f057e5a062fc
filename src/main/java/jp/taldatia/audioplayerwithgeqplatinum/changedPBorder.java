/*
 * Keeps a five-entry ordering of sort keys and persists it as big-endian 4-byte integers. The file
 * sits under /sdcard and is one of two, chosen by purpose (view or edit). The constructor picks
 * the file and loads it at once. get hands out a copy, set merges changes in memory and reports
 * whether anything differed, and save writes the array back. A missing or unreadable file leaves
 * the identity order 0..4.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class changedPBorder {
	public static final int SORT_BY_ARTIST = 0;
	public static final int SORT_BY_TITLE = 1;
	public static final int SORT_BY_ALBUM = 2;
	public static final int SORT_BY_TRACK = 3;
	public static final int SORT_BY_SAVE_TIME = 4;
	public static final int SORT_BY_MAX = 5;
	public static final int SORT_FOR_VIEW = 0;
	public static final int SORT_FOR_EDIT = 1;

	private final String mdname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum";
	private final String mfname1 = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQsongSortOrder1.dat";
	private final String mfname2 = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQsongSortOrder2.dat";
	public String mfname0 = null;
	private final int buffLen = 16384;
	private final int idBytesLen = 4;
	public int sortOrder[] = null;
	
	changedPBorder(int forWhat){
		// SORT_FOR_EDIT selects mfname2; any other value selects mfname1.
		mfname0 = (forWhat == SORT_FOR_EDIT ? mfname2 : mfname1);
		sortOrder = load();
	}
	public void finish(int[] order) {
		
	}
	public int[] load() {
		byte b[] = new byte[buffLen];
		int len;
		
		// Starts from the identity order, so entries the file lacks keep their defaults.
		sortOrder = new int[SORT_BY_MAX];
		for (int i = 0; i < SORT_BY_MAX; i ++) {
			sortOrder[i] = i;
		}
		
		FileInputStream in;
		try {
			in = new FileInputStream(mfname0);
		} catch (FileNotFoundException e) {
			return sortOrder;
		}
		try {
			// Counts whole 4-byte entries and ignores a trailing partial one. A 12-byte file gives
			// len 3, read as one 12-byte chunk into sortOrder[0..2], leaving [3] and [4] at 3 and
			// 4.
			len = in.available() / idBytesLen;
		} catch (IOException e) {
			return sortOrder;
		}
		if (len > 0) {
			// Reads in chunks of up to 4096 entries (16384 bytes) and stops once five entries are
			// filled.
			for (int i = 0, ic = 0, bc = buffLen / idBytesLen; i < len; i += bc) {
				int c = (len - i > bc ? bc : len - i);
				int r = c * idBytesLen;
				try {
					if (in.read(b, 0, r) == -1)
						break;
					for (int j = 0; j < c; j ++, ic ++) {
						if (ic >= SORT_BY_MAX) break;
						sortOrder[ic] = convertL4A(b, j * idBytesLen);
					}
				} catch (IOException e1) {
					break;
				}
				if (ic >= SORT_BY_MAX) break;
			}
		}
		try {
			in.close();
		} catch (IOException e) {}
		b = null;
		return sortOrder;
	}
	public int[] get() {
		int b[] = new int[SORT_BY_MAX];
		for (int i = 0; i < SORT_BY_MAX; i ++)
			b[i] = sortOrder[i];
		return b;
	}
	/**
	 * Copies at most five entries; a shorter array leaves the tail unchanged. Nothing is written
	 * to disk here.
	 */
	public boolean set(int[] order) {
		boolean changed = false;
		int len = order.length;
		if(len > SORT_BY_MAX) len = SORT_BY_MAX;
		for (int i = 0; i < len; i ++)
			if(sortOrder[i] != order[i]){
				sortOrder[i] = order[i];
				changed = true;
			}
		return changed;
	}
	public void save() {
		byte b[] = new byte[buffLen];
		boolean flag = true;
		
		// The mkdir result is ignored; if the file then cannot be opened, nothing is written.
		makedir(mdname);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(mfname0);
		} catch (FileNotFoundException e) {
			flag = false;
		}
		if (flag) {
			int len = (sortOrder != null ? sortOrder.length : 0);
			for (int i = 0, bc = buffLen / idBytesLen; i < len; i += bc) {
				int c = (len - i > bc ? bc : len - i);
				for (int j = 0, rc = i; j < c; j ++, rc ++)
					convertB4A(b, j * idBytesLen, sortOrder[rc]);
				int r = c * idBytesLen;
				try {
					out.write(b, 0, r);
					// With five entries, the first chunk covers everything, so the loop ends after
					// one 20-byte write.
					if (i + c >= SORT_BY_MAX) break;
				} catch (IOException e) {
					break;
				}
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		b = null;
	}
	private boolean makedir(String dname){
		File f = new File(dname);
		return f.mkdir();
	}
	/**
	 * Writes l into b[offset..offset+3]; for example, 258 becomes the bytes 0, 0, 1, 2.
	 */
	private void convertB4A(byte b[], int offset, int l) {
		// store the int as 4 big-endian bytes
		b[offset + 0] = (byte) ((l >> 24) & 0xff);
		b[offset + 1] = (byte) ((l >> 16) & 0xff);
		b[offset + 2] = (byte) ((l >> 8) & 0xff);
		b[offset + 3] = (byte) ((l) & 0xff);
	}
	/**
	 * Inverse of convertB4A. Masking with 0xff stops sign extension, so a byte of -1 contributes
	 * 255.
	 */
	private int convertL4A(byte b[], int offset) {
		// read an int from 4 big-endian bytes
		int l = (b[offset + 0] & 0xff) << 24;
		l += (b[offset + 1] & 0xff) << 16;
		l += (b[offset + 2] & 0xff) << 8;
		l += b[offset + 3] & 0xff;
		return l;
	}
}
