/*
 * Reports the CPU clock in MHz by running cat on cpu0's scaling_cur_freq and parsing the leading
 * digits as kHz. It also keeps the highest value seen in a 4-byte big-endian file on external
 * storage. getCPUspeed reads the current frequency, then reads the stored value, writes the new
 * one only when it is larger, and divides by 1000. The stored file is the state shared between
 * calls and between runs.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class cpuinfo {
	
	private final String mdname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum";
	private final String pfname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/AudioPlayerWithEQplatinum.cpu";
	private final int dataBufferSize = 4;
	private final int defkhz = 300000;

	public cpuinfo() {

	}

	/**
	 * Empty output skips the stored file and returns 300. Example: output "1200000\n" parses to
	 * 1200000, which beats a stored 998400, so 1200000 is written and 1200 returned. A missing
	 * file reads as 300000, so any reading above that gets saved.
	 */
	public int getCPUspeed() {
		String info = ReadCPUcurFreq();  // in KHz
		int khz = defkhz;                // fallback value
		
		if (info != null && info.length() > 0) {
			int oldkhz = ReadCPUFreqFromParam();

			khz = StringToInt(info.getBytes());
			if (khz > oldkhz) {
				WriteCPUFreqToParam(khz);
			} else {
				khz = oldkhz;
			}
		}
		return khz / 1000;  // MHz
	}

	public String ReadCPUinfo() {
		return ReadCPUcatInfo("/proc/cpuinfo");
	}

	public String ReadCPUcurFreq() {
		return ReadCPUcatInfo("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
	}

	public String ReadCPUmaxFreq() {
		return ReadCPUcatInfo("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
	}

	/**
	 * Each chunk of up to 1024 bytes is echoed to stdout and appended. An IOException returns
	 * whatever was gathered before it, possibly an empty string.
	 */
	private String ReadCPUcatInfo(String fname) {
		String result = "";
		Process process = null;

		try {
			String[] args = { "/system/bin/cat", fname };
			ProcessBuilder cmd = new ProcessBuilder(args);

			process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while ((n = in.read(re)) != -1) {
				System.out.println(new String(re, 0, n));
				result = result + new String(re, 0, n);
			}
			in.close();
		} catch (IOException ex) {
		} finally {
			if (process != null) {
				process.destroy();	// ends cat and closes its streams
			}
		}
		return result;
	}

	public void WriteCPUFreqToParam(int khz) {
		byte[] b = new byte[dataBufferSize];
		FileOutputStream out = null;
		new File(mdname).mkdir();
		try {
			out = new FileOutputStream(pfname);
		} catch (IOException e) {
		}
		if (out != null) {
			convertB4A(b, 0, khz);
			try {
				out.write(b, 0, dataBufferSize);
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		out = null;
		b = null;
	}

	/**
	 * A missing file (FileNotFoundException), fewer than 4 available bytes or a short read all
	 * leave the 300000 default.
	 */
	public int ReadCPUFreqFromParam() {
		int khz = defkhz;
		byte[] b = new byte[dataBufferSize];
		FileInputStream in = null;
		int len = 0;
		try {
			in = new FileInputStream(pfname);
			len = in.available();
		} catch (IOException e) {
		}
		if (in != null) {
			try {
				if (len >= dataBufferSize) {
					if (in.read(b, 0, dataBufferSize) == dataBufferSize) {
						khz = convertL4A(b, 0);
					}
				}
			} catch (IOException e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		in = null;
		b = null;
		return khz;
	}

	/**
	 * Most significant byte first: 1200000 (0x00124F80) becomes 00 12 4F 80, and convertL4A
	 * reassembles it.
	 */
	private void convertB4A(byte[] b, int offset, int l) {
		b[offset + 0] = (byte) ((l >> 24) & 0xff);
		b[offset + 1] = (byte) ((l >> 16) & 0xff);
		b[offset + 2] = (byte) ((l >> 8) & 0xff);
		b[offset + 3] = (byte) (l & 0xff);
	}

	private int convertL4A(byte[] b, int offset) {
		int l;

		l =  (b[offset + 0] & 0xff) << 24;
		l += (b[offset + 1] & 0xff) << 16;
		l += (b[offset + 2] & 0xff) << 8;
		l += (b[offset + 3] & 0xff);
		return l;
	}

	/**
	 * Stops at the first non-digit, so "1200000\n" gives 1200000. A leading space or sign gives 0,
	 * and so does an empty array.
	 */
	private int StringToInt(byte[] b) {
		int i, m, l = 0;

		for (i = 0, m = b.length; i < m; ++i) {
			int z = b[i] - '0';
			if (z < 0 || z > 9) {
				break;
			}
			l *= 10;
			l += z;
		}
		return l;
	}
}
