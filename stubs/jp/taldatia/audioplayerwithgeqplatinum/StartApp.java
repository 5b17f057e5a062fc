package jp.taldatia.audioplayerwithgeqplatinum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The start on the host (Robolectric): it does for the app what the device does (storage mounted, the music
// of a folder scanned in, PlayerService created and its binder handed to bindService), launches the main
// screen, prints its list and saves a screenshot.   mvn -B -q test -Dtest=StartApp -Dmusic=<folder>
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static PlayerService device(File music) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		if (music != null) {
			MediaScanner.scan(app, music);
		}
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
		return service;
	}

	public static ActivityController<AudioPlayerWithGEQplatinum> launch() {
		ActivityController<AudioPlayerWithGEQplatinum> screen = Robolectric.buildActivity(AudioPlayerWithGEQplatinum.class).setup();
		waitForList(screen.get());
		return screen;
	}

	// the list is built on a thread after a 1 s sleep, then handed to the main looper
	public static void waitForList(AudioPlayerWithGEQplatinum main) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			idle(100);
			if (ReflectionHelpers.getField(main, "songAdap") != null && (Integer)ReflectionHelpers.getField(main, "usingThreadForSetPlayList") == 0) {
				break;
			}
		}
		idle(0);
	}

	public static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		device(new File(System.getProperty("music", "music")));
		AudioPlayerWithGEQplatinum main = launch().get();
		ListAdapter rows = ((ListView)main.findViewById(9)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Row r = (Row)rows.getItem(i);
			System.out.println(r.getTitle() + " | " + r.getArtist() + " | " + r.getAlbum() + " | " + r.getDuration().trim());
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png);
	}
}
