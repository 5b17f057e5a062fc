/*
 * Drives PlayerService through the inputs it listens to rather than through its binder:
 * media-button broadcasts, call-state changes on the shadow TelephonyManager, creating and
 * destroying the service, and the media scanner's finished broadcast. Each test then checks the
 * result through player, the notification manager, the latest toast or the main list's titles.
 * key() keeps its own clock, so each key event carries a later time than the one before it.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// PlayerService on its own: headset keys, phone calls, notification, toast, the media scanner's broadcast.
@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest extends AppHost {

	/**
	 * Starts well ahead of uptime and only grows, so each key's event time is 'ms' after the
	 * previous key's.
	 */
	private long clock = SystemClock.uptimeMillis() + 100000;

	// an ordered ACTION_MEDIA_BUTTON broadcast, the key released 'ms' after the last one
	private void key(int code, long ms) throws Exception {
		clock += ms;
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Down time and event time are both the clock, and only ACTION_UP is sent.
		i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(clock, clock, KeyEvent.ACTION_UP, code, 0));
		app.sendOrderedBroadcast(i, null);
		// Runs the main looper so the receiver has acted, then sleeps so playback can start or
		// stop before the caller checks.
		StartApp.idle(0);
		Thread.sleep(300);
	}

	@Test
	public void headsetKeysPlayStopAndSkip() throws Exception {
		key(KeyEvent.KEYCODE_HEADSETHOOK, 0);
		waitForSong(0);
		key(KeyEvent.KEYCODE_HEADSETHOOK, 1000);
		assertFalse(player.nowPlayingSong());
		// Two presses 200 ms apart move on to song 1, whereas the single presses 1000 ms apart
		// above only start and stop.
		key(KeyEvent.KEYCODE_HEADSETHOOK, 1000);
		key(KeyEvent.KEYCODE_HEADSETHOOK, 200);
		waitForSong(1);
		key(KeyEvent.KEYCODE_MEDIA_NEXT, 1000);
		waitForSong(2);
		// Next from song 2 wraps to 0, and previous from 0 wraps back to 2, so the list holds
		// three songs.
		key(KeyEvent.KEYCODE_MEDIA_NEXT, 1000);
		waitForSong(0);
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1000);
		waitForSong(2);
		key(KeyEvent.KEYCODE_MEDIA_STOP, 1000);
		assertFalse(player.nowPlayingSong());
	}

	@Test
	public void aPhoneCallStopsTheSongAndIdleResumesItWhereItWas() throws Exception {
		tap(1);
		// Plays for 1 s so the held time is well above 0.
		Thread.sleep(1000);
		TelephonyManager phone = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing stops playback at once and keeps the play time.
		assertFalse(player.nowPlayingSong());
		long held = player.getCurrentPlayTime();
		assertTrue(held > 0);
		int before = out.size();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.nowPlayingSong());
		short[] s = out.waitFor(before + 8192);
		// Held time in ms becomes a frame at 44.1 kHz, e.g. 1000 ms gives frame 44100; the first
		// 4096 samples after resuming, 2048 stereo frames, must match the song from there.
		int frame = (int)(held * 44100 / 1000);
		assertArrayEquals(shorts(bravo, frame, 2048, 2), Arrays.copyOfRange(s, before / 2, before / 2 + 4096));
	}

	@Test
	public void aServiceDestroyedDuringACallDoesNotResumeAfterIt() throws Exception {
		tap(1);
		TelephonyManager phone = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The call starts before the old service is destroyed; the new one, created while the
		// phone still rings, must not resume when the call ends.
		service.onDestroy();
		service = StartApp.device(null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.nowPlayingSong());
	}

	@Test
	public void theServiceNotifiesAtItsStartAndToastsAtItsEnd() throws Exception {
		// A separate service from the one the host created, so its own start and end are seen.
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Audio Player with GEQ started", shadowOf(nm).getNotification(0).tickerText.toString());
		service.onDestroy();
		assertEquals("Audio Player with GEQ finished.", ShadowToast.getTextOfLatestToast());
		// Destroying it also removes its notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void theMediaScannersBroadcastRebuildsTheMainList() {
		// Removes the media row with id 2; the broadcast then makes the screen rebuild its list
		// from the media store, so only the other two titles remain.
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), null, null);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		StartApp.idle(0);
		StartApp.waitForList(main);
		assertEquals(Arrays.asList("Alpha", "Bravo"), titles());
	}
}
