package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

// Stand-in for the device's media scanner, which the host (Robolectric) lacks: it puts each .mp3/.wav file
// of a folder into the MediaStore that Robolectric provides, as the scanner of a device does for the app.
public class MediaScanner {

	private static final int[] mpeg1Kbps = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] mpeg2Kbps = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

	// returns the number of songs put in
	public static int scan(Context context, File folder) throws IOException {
		int cnt = 0;
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		java.util.Arrays.sort(files);
		ContentResolver resolver = context.getContentResolver();
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !envConst.streamPCMusable(name)) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("relative_path", "Music/");
			values.put("_display_name", name);
			values.put("title", name.substring(0, name.lastIndexOf('.')));
			// Title, artist and album never come from the file here: the title is the file name
			// without its extension and artist and album are fixed to "<unknown>", whereas the
			// Android media scanner reads them from the file's tags when it has them.
			values.put("artist", "<unknown>");
			values.put("album", "<unknown>");
			// Duration is only estimated: for MP3 it is the whole file size, ID3 tag included,
			// divided by the first frame's bitrate, so variable-bitrate files get an approximate
			// value.
			values.put("duration", durationMs(f));
			values.put("track", 0);
			values.put("is_music", 1);
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = resolver.openOutputStream(uri);
			InputStream in = new FileInputStream(f);
			byte[] b = new byte[16384];
			for (int n; (n = in.read(b)) > 0; ) {
				out.write(b, 0, n);
			}
			in.close();
			out.close();
			cnt++;
		}
		return cnt;
	}

	// WAV: data size / byte rate; MP3: file size x 8 / the first frame's bitrate
	static long durationMs(File f) throws IOException {
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			byte[] h = new byte[12];
			in.readFully(h, 0, 4);
			if (new String(h, 0, 4, "ISO-8859-1").equals("RIFF")) {
				in.seek(12);
				long byteRate = 0;
				while (in.getFilePointer() + 8 <= in.length()) {
					in.readFully(h, 0, 8);
					long size = le(h, 4);
					String id = new String(h, 0, 4, "ISO-8859-1");
					if (id.equals("fmt ")) {
						in.readFully(h, 0, 12);
						byteRate = le(h, 8);
						size -= 12;
					}
					else if (id.equals("data")) {
						return byteRate > 0 ? size * 1000 / byteRate : 0;
					}
					in.seek(in.getFilePointer() + size + (size & 1));
				}
				return 0;
			}
			long pos = 0;
			in.seek(0);
			in.readFully(h, 0, 10);
			if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
				pos = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
			}
			for (in.seek(pos); in.getFilePointer() + 4 <= in.length(); ) {
				int b0 = in.read();
				if (b0 != 0xff) {
					continue;
				}
				int b1 = in.read();
				if ((b1 & 0xe0) != 0xe0) {
					in.seek(in.getFilePointer() - 1);
					continue;
				}
				int index = (in.read() >> 4) & 0x0f;
				int kbps = ((b1 & 0x18) == 0x18 ? mpeg1Kbps : mpeg2Kbps)[index == 15 ? 0 : index];
				if (kbps > 0) {
					return f.length() * 8 / kbps;
				}
			}
			return 0;
		} finally {
			in.close();
		}
	}

	private static long le(byte[] b, int p) {
		return (b[p] & 0xffL) | (b[p + 1] & 0xffL) << 8 | (b[p + 2] & 0xffL) << 16 | (b[p + 3] & 0xffL) << 24;
	}
}
