/*
 * Keeps the graphic equalizer presets as two parallel arrays, one of names and one of per-band dB
 * values. The built-in presets sit at the front and the user's presets follow them. The
 * constructor adds the system presets, plus the test ones when asked, and then appends whatever
 * user presets the file holds. systemCnt marks the boundary, and rename, delete and value changes
 * refuse any index below it. Lookups go by exact name, and saveUserPresetData writes back only the
 * entries from systemCnt on.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Graphic equalizer presets: the system ones first, then the user's, which are kept on storage.
public class geqData {

	private final String mdname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum";
	private final String pfname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQpresetUser.dat";
	/**
	 * Written first in the file; on load, a file that starts with any other number is ignored.
	 */
	private final int fileVersion = 1001;

	// dB of each band: 32, 64, 125, 250, 500, 1k, 2k, 4k, 8k, 16k Hz (envWithGEQ's hzs)
	private final String[] systemNames = { envConst.eqNameDefault, "Rock", "Pop", "Jazz", "Classic", "Bass", "Treble", "Vocal" };
	private final double[][] systemValues = {
		{  0,  0,  0,  0,  0,  0,  0,  0,  0,  0 },
		{  5,  4,  3,  1, -1, -1,  1,  3,  4,  5 },
		{ -1,  1,  3,  4,  3,  0, -1, -1,  1,  2 },
		{  3,  2,  1,  2, -1, -1,  0,  1,  2,  3 },
		{  0,  0,  0,  0,  0,  0, -4, -4, -4, -6 },
		{  8,  6,  5,  3,  1,  0,  0,  0,  0,  0 },
		{  0,  0,  0,  0,  0,  1,  3,  5,  6,  8 },
		{ -2, -2, -1,  1,  3,  4,  3,  1,  0, -1 } };
	private final String[] testNames = { "Test 1kHz +12dB", "Test all +12dB", "Test all -12dB" };
	private final double[][] testValues = {
		{   0,   0,   0,   0,   0,  12,   0,   0,   0,   0 },
		{  12,  12,  12,  12,  12,  12,  12,  12,  12,  12 },
		{ -12, -12, -12, -12, -12, -12, -12, -12, -12, -12 } };

	public String[] GEQpresetNames;
	public double[][] GEQpresetValues;
	/**
	 * Count of built-in presets, including the test ones when they are enabled; indexes below it
	 * cannot be changed.
	 */
	private int systemCnt;

	public geqData(boolean testPresets) {
		// Set from the array lengths before any preset is added, so it stays fixed while user
		// presets come and go.
		systemCnt = systemNames.length + (testPresets ? testNames.length : 0);
		GEQpresetNames = new String[0];
		GEQpresetValues = new double[0][];
		for (int i = 0; i < systemNames.length; i++) {
			addPresetEQ(systemNames[i], systemValues[i]);
		}
		for (int i = 0; testPresets && i < testNames.length; i++) {
			addPresetEQ(testNames[i], testValues[i]);
		}
		loadUserPresetData();
	}

	public boolean isSystemFromPresetEQ(String name) {
		int n = getNumFromPresetEQForce(name);
		return (n >= 0 && n < systemCnt);
	}

	public int getNumFromPresetEQ(String name) {
		int n = getNumFromPresetEQForce(name);
		// An unknown name falls back to index 0, the first system preset, instead of -1.
		return (n < 0) ? 0 : n;
	}

	public int getNumFromPresetEQForce(String name) {
		for (int i = 0; i < GEQpresetNames.length; i++) {
			if (GEQpresetNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getStrFromPresetEQ(int pos) {
		return GEQpresetNames[pos];
	}

	public void changePresetValues(String name, double[] values) {
		int n = getNumFromPresetEQForce(name);
		// An unknown name gives -1 and a system preset gives an index below systemCnt, so only
		// user presets can change.
		if (n >= systemCnt) {
			GEQpresetValues[n] = copyValues(values);
		}
	}

	public String getNewPresetEQName() {
		String name;
		int i = 1;
		do {
			// Tries "User 1", "User 2" and so on, returning the first name not in use; with "User
			// 1" taken and "User 2" free, the result is "User 2".
			name = "User " + i++;
		} while (getNumFromPresetEQForce(name) >= 0);
		return name;
	}

	/**
	 * Grows both arrays by one so that a name and its values keep the same index, and returns the
	 * new index; duplicate names are not checked here.
	 */
	public int addPresetEQ(String name, double[] values) {
		int n = GEQpresetNames.length;
		String[] names = new String[n + 1];
		double[][] vals = new double[n + 1][];
		System.arraycopy(GEQpresetNames, 0, names, 0, n);
		System.arraycopy(GEQpresetValues, 0, vals, 0, n);
		names[n] = name;
		// copyValues fits the values to envConst.eqDivideCnt bands.
		vals[n] = copyValues(values);
		GEQpresetNames = names;
		GEQpresetValues = vals;
		return n;
	}

	public boolean renamePresetEQ(int pos, String name) {
		if (pos < systemCnt || pos >= GEQpresetNames.length) {
			return false;
		}
		GEQpresetNames[pos] = name;
		return true;
	}

	public boolean deletePresetEQ(int pos) {
		int n = GEQpresetNames.length;
		if (pos < systemCnt || pos >= n) {
			return false;
		}
		String[] names = new String[n - 1];
		double[][] vals = new double[n - 1][];
		// j trails i and skips pos, so every later preset moves down one index; any index a caller
		// holds past pos then points one preset further on.
		for (int i = 0, j = 0; i < n; i++) {
			if (i != pos) {
				names[j] = GEQpresetNames[i];
				vals[j++] = GEQpresetValues[i];
			}
		}
		GEQpresetNames = names;
		GEQpresetValues = vals;
		return true;
	}

	// version, count, then each preset: name length, name (UTF-8), values in 1/1000 dB; big endian
	public boolean saveUserPresetData() {
		// Creates the directory if it is missing. The result is not checked; a directory that
		// cannot be made shows up as the IOException from opening the file below.
		new File(mdname).mkdir();
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(pfname));
			try {
				out.writeInt(fileVersion);
				// Only user presets are stored; for example, 8 system presets among 10 entries
				// give a count of 2.
				out.writeInt(GEQpresetNames.length - systemCnt);
				for (int i = systemCnt; i < GEQpresetNames.length; i++) {
					byte[] b = GEQpresetNames[i].getBytes("UTF-8");
					out.writeInt(b.length);
					out.write(b);
					out.writeInt(envConst.eqDivideCnt);
					for (int j = 0; j < envConst.eqDivideCnt; j++) {
						// Stored as whole thousandths of a dB, so -1.5 becomes -1500.
						out.writeInt((int)Math.round(GEQpresetValues[i][j] * 1000.0));
					}
				}
			} finally {
				// Closed in finally, so the file handle is released even when a write throws.
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private void loadUserPresetData() {
		// A missing or unreadable file is swallowed. Presets read before a failure stay in the
		// list.
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(pfname));
			try {
				// Any other version number skips the whole file, leaving only the system presets.
				if (in.readInt() == fileVersion) {
					int cnt = in.readInt();
					for (int i = 0; i < cnt; i++) {
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						// The band count comes from the file; copyValues later pads missing bands
						// with zeros or drops extra ones to fit eqDivideCnt.
						double[] values = new double[in.readInt()];
						for (int j = 0; j < values.length; j++) {
							values[j] = in.readInt() / 1000.0;
						}
						addPresetEQ(new String(b, "UTF-8"), values);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns a new array of exactly eqDivideCnt bands; shorter input leaves the remaining bands
	 * at 0 dB, and longer input is cut.
	 */
	private double[] copyValues(double[] values) {
		double[] v = new double[envConst.eqDivideCnt];
		for (int i = 0; i < v.length && i < values.length; i++) {
			v[i] = values[i];
		}
		return v;
	}
}
