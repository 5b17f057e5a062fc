/*
 * Runs audio playback as an Android service around a native PCM engine, and exposes its controls
 * to clients through a binder stub. onCreate holds a partial wake lock, restores the saved
 * equalizer, volume and noise settings into the engine, and then listens for headset buttons, call
 * state and media-scanner broadcasts. start closes the previous native handle, opens the new file,
 * seeks and starts it, then spawns a watcher thread. The watcher polls the play position and
 * closes the stream when it ends or stalls; when play-all is enabled it also advances to the next
 * song. The threads share the player and playerLast handles, the startPlaying flag, the position
 * fields and the threadCur generation counter; each increment of threadCur tells running watchers
 * to quit.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

public class PlayerService extends Service {
	
    static {
        // The static initializer loads the native library when the class loads, so every native
        // method below can be called by the time onCreate runs.
        System.loadLibrary("pcmlib-platinum");
    }

    /**
     * Static event time of the last single headset click; mIntentReceiver compares new clicks
     * against it to detect a double click.
     */
    static private long mLastClickTime = 0;
    private NotificationManager nm;

    /**
     * Caps consecutive failed opens in start while it auto-advances: the fifth failure shows a
     * toast and stops trying.
     */
    private final int cantStartRenzokuMax = 5;
    /**
     * Native handle returned by streamPCMopen in start; start treats any value above 0 as a
     * successful open.
     */
    private volatile long player = 0;
    /**
     * Handle of the stream whose watcher is live, or 0. PSstreamPCMclose and the ending watcher
     * clear it; nowPlayingSong and waitStopThread read it.
     */
    private volatile long playerLast = 0;
    /**
     * The user's wish to keep playing. The watcher reads it to decide whether to auto-advance and
     * to treat a stalled position as a pause rather than a failure.
     */
    private volatile boolean startPlaying = false;
    private int lastSongNum = -1;
    /**
     * Generation counter: each watcher copies it at start and exits as soon as it changes.
     */
    private volatile long threadCur = 0;
    private int atChannel = 0;
    /**
     * Sample rate and channel count come from the stream header at offsets 4 and 8. Until the
     * header is read they stay 0, and getCurrentPlayTime returns -1.
     */
    private int atSampleRate = 0;
    /**
     * atCurPos is the position the watcher last read from the engine; atOffsetPos is the start
     * position passed to start, in milliseconds.
     */
    private long atCurPos = 0;
    private long atOffsetPos = 0;
	/**
	 * Persistent settings holder: getParameters reloads the values, setters change them in memory,
	 * and saveParameters writes them back.
	 */
	private envWithGEQ envGEQ = new envWithGEQ(this, 0);
    private PowerManager.WakeLock wl = null;
    private PhoneStateListener mListener = null;

    /**
     * Each method forwards to the outer service. start, pause, unPause and stop go through the
     * I-prefixed wrappers, which also update startPlaying.
     */
    private IPlayerService.Stub interfaceImpl = new IPlayerService.Stub() {
    	public void setStartPlaying(long songNum, boolean playingFlag)	throws RemoteException {
    		PlayerService.this.setStartPlaying(songNum, playingFlag);
    	}
    	
    	public boolean setSongNum(long songNum, long pos)	throws RemoteException {
    		return PlayerService.this.setSongNum(songNum, pos);
    	}
    	
    	public boolean start(String path, long pos, long songNum, boolean forPrev) throws RemoteException {
    		return Istart(path, pos, songNum, forPrev);
    	}
        public void pause() throws RemoteException {
        	Ipause();
        }
        public void unPause() throws RemoteException {
        	IunPause();
        }
        public void stop() throws RemoteException {
        	Istop();
        }
        public long getPlayerNum() throws RemoteException {
        	return PlayerService.this.getPlayerNum();
        }
        // The caller must pass an array of at least five ints: play time in ms (clamped to 0, so
        // -1 before the header is read becomes 0), load time (clamped to 0), 1 if a watcher is
        // live, song number, and duration cast to int.
        public void getCurrentPlaybackInfo(int[] pinfo) throws RemoteException {
        	pinfo[0] = (int)PlayerService.this.getCurrentPlayTime();
        	if (pinfo[0] < 0) {
        		pinfo[0] = 0;
        	}
        	pinfo[1] = (int)PlayerService.this.getCurrentLoadTime();
        	if (pinfo[1] < 0) {
        		pinfo[1] = 0;
        	}
        	pinfo[2] = (PlayerService.this.nowPlayingSong() ? 1 : 0);
        	pinfo[3] = PlayerService.this.getCurrentSongNum();
        	pinfo[4] = (int)PlayerService.this.getDuration();
        }
        public boolean nowPlayingSong() throws RemoteException {
        	return PlayerService.this.nowPlayingSong();
        }
        public long getCurrentSongNum() throws RemoteException {
        	return PlayerService.this.getCurrentSongNum();
        }
        public long getDuration() throws RemoteException {
        	return PlayerService.this.getDuration();
        }
        public long getCurrentPlayTime() throws RemoteException  {
        	return PlayerService.this.getCurrentPlayTime();
        }
        public long getCurrentLoadTime() throws RemoteException {
        	return PlayerService.this.getCurrentLoadTime();
        }
        public long getCurrentReadTime() throws RemoteException {
        	return PlayerService.this.getCurrentReadTime();
        }
        public long setEqualizerParam(double minDecibel, double maxDecibel, long divideCnt, long[] hzs, double[] values) throws RemoteException {
        	return PlayerService.this.setEqualizerParam(minDecibel, maxDecibel, divideCnt, hzs, values);
        }
        public long setEqualizerMode(long eqMode) throws RemoteException {
        	return PlayerService.this.setEqualizerMode(eqMode);
        }
        // The engine volume changes at once, and envGEQ keeps the new levels in memory through
        // setVolumeLR.
        public void setVolume(double leftVolume, double rightVolume) throws RemoteException {
        	PlayerService.this.streamSetPCMvolume(leftVolume, rightVolume);
        	
        	// save env.
        	PlayerService.this.envGEQ.setVolumeLR(leftVolume, rightVolume);
        }
        public double[] getVolume() throws RemoteException {
        	return PlayerService.this.streamGetPCMvolume();
        }
        public void setNoiseCanceler(boolean useFlag) throws RemoteException {
        	streamPCMSetNoiseCanceler(useFlag);
        }
        public void eqSetBoost(double boost) throws RemoteException {
        	PlayerService.this.eqSetBoost(boost);
        }
        public double eqGetBoost() throws RemoteException {
        	return PlayerService.this.eqGetBoost();
        }
        public double eqGetBoostDefault() throws RemoteException {
        	return PlayerService.this.eqGetBoostDefault();
        }
        public double eqGetBoostAreaMin() throws RemoteException {
        	return PlayerService.this.eqGetBoostAreaMin();
        }
        public double eqGetBoostAreaMax() throws RemoteException {
        	return PlayerService.this.eqGetBoostAreaMax();
        }

        public long[] getSamplingBar(boolean wantWithDebugWave) throws RemoteException {
        	return PlayerService.this.getSamplingBar(wantWithDebugWave);
        }
        public boolean setSamplingBarUse(boolean wantToUse) throws RemoteException {
        	return PlayerService.this.setSamplingBarUse(wantToUse);
        }
        public boolean setSamplingBarUseDebug(boolean wantToUse) throws RemoteException {
        	return PlayerService.this.setSamplingBarUseDebug(wantToUse);
        }
    };

    @Override
    public void onCreate() {
    	int version = 1;

    	PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null) {
        	// All setup below runs only when the power manager and a wake lock are obtained. The
        	// partial wake lock keeps the CPU running for the service's whole life, until
        	// onDestroy releases it.
        	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerServiceNextAuto");
        	if (wl != null) {
        		wl.acquire();

        		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        		
                // Build.VERSION.SDK is a string, so it is parsed to an int before streamPCMinit.
                // Init runs before the settings are restored, because those calls go into the
                // engine.
                version = Integer.parseInt(Build.VERSION.SDK);
                streamPCMinit(version);
        		
        		// env
                envGEQ.getParameters();
                lastSongNum = envGEQ.getSongNum();
        		setEqualizerMode(envGEQ.getEQmode());
        		setEqualizerParam(envGEQ.getMinDecibel(), envGEQ.getMaxDecibel(), envGEQ.getDivideCnt(), envGEQ.getHzs(), envGEQ.getValues());
        		streamSetPCMvolume(envGEQ.getVolumeLeft(), envGEQ.getVolumeRight());
        		eqSetBoost(envGEQ.getEqBoost());
        		streamPCMSetNoiseCanceler(envGEQ.getNoiseCanceler());
        		
        		// broadcast(headset control)
        		IntentFilter commandFilter = new IntentFilter();
                // Media-button and phone-state actions share one receiver, but mIntentReceiver
                // acts only on media buttons; call state is handled by mListener below.
                commandFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                
                // call listener
                commandFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                
                registerReceiver(mIntentReceiver, commandFilter);
                
                IntentFilter commandFilter2 = new IntentFilter();
                commandFilter2.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                // Scanner-finished broadcasts carry a file URI as data, and a filter without a
                // data scheme would not match an intent that has data.
                commandFilter2.addDataScheme("file"); 
                registerReceiver(sIntentReceiver, commandFilter2);
                
                // call
                TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                // When a call rings or is answered during playback, the listener records the
                // current song's file and play time and stops. When the line goes idle, it resumes
                // that file from the saved time. getCurrentPlayTime is read after stop, which does
                // not touch atCurPos or atOffsetPos, so it still gives the position reached.
                mListener = new PhoneStateListener(){
                	public void onCallStateChanged(int state, String number){
                		switch(state) {
                		case TelephonyManager.CALL_STATE_IDLE:
                			if ((breakTimeReturn == true) && (breakTimeFname != null)) {
                				breakTimeReturn = false;
                				atOffsetPos = breakTimePos;
                                atCurPos = 0;
                				// Resuming calls the private start directly, so startPlaying takes
                				// start's result instead of being forced true.
                				startPlaying = PlayerService.this.start(breakTimeFname, atOffsetPos, false);
                			}
                			break;
                		case TelephonyManager.CALL_STATE_OFFHOOK:
                		case TelephonyManager.CALL_STATE_RINGING:
                			if (nowPlayingSong() == true) {
                				songOrder songorder = new songOrder();
                    			songorder.loadOrderForCurrent();
                    			int id = songorder.getIDbyNum(lastSongNum);
                				breakTimeFname = envGEQ.getSongFileNameByID(id);
                				PlayerService.this.stop();
                				breakTimePos = getCurrentPlayTime();
                				breakTimeReturn = true;
                				startPlaying = false;
                			}
                			break;
                		}
                	}
                };
                tManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
        		
                // notification
                showNotification(this, R.drawable.icon, getString(R.string.player_start_str), getString(R.string.player_service_str), getString(R.string.player_started_str));
        	}
        }
    }
    
    @Override
    public void onStart(Intent intent, int startID) {
    }
    
    @Override
    public void onDestroy() {
    	// Cancels notification id 0 and unregisters both receivers and the call listener before
    	// closing the stream. PSstreamPCMclose also bumps threadCur, so the watcher exits on its
    	// next poll.
    	nm.cancel(0);
    	unregisterReceiver(mIntentReceiver);
    	unregisterReceiver(sIntentReceiver);
    	((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
    	if (wl != null) {
    		wl.release();
    	}
    	PSstreamPCMclose(player);
    	showToast(this, getString(R.string.player_finished_str));
    }

	@Override
	public IBinder onBind(Intent intent) {
		return interfaceImpl;
	}
	
	/**
	 * Reads four bytes in little-endian order as an int. For example, bytes 0x44, 0xAC, 0x00, 0x00
	 * give 0xAC44 = 44100. A top byte of 0x80 or more gives a negative result.
	 */
	private int convertL4(byte[] b, int offset) {
		int l = 0;
		
		l = (b[offset + 3] & 255) << 24;
		l += (b[offset + 2] & 255) << 16;
		l += (b[offset + 1] & 255) << 8;
		l += (b[offset + 0] & 255);

		return l;
	}
	
	/**
	 * Watcher for one stream. It keeps the handle and generation it saw at start, polls the engine
	 * every 300 ms, and leaves the loop when the generation changes, the position goes negative,
	 * or playback makes no progress for 10 s.
	 */
	class runningAudioTrack extends Thread {
		final int threadSleepMs = 300;
		final long waitReadingTimeMs = 10000;
		
	    public void run() {
	    	long threadMy = threadCur;
	    	long playerMy = player;
	    	byte[] b = new byte[64];
	    	long lastReadingTimeMs = System.currentTimeMillis();
	    	
	    	atCurPos = 0;
	    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
	    	
	    	// A stream whose header cannot be read is closed at once, and the loop never runs.
	    	if (streamPCMgetHeader(playerMy, b) == true) {
	    		atSampleRate = convertL4(b, 4);
	    		atChannel = convertL4(b, 8);
	    		b = null;
	    		
	    		for ( ; ; ) {
	    			if (threadMy != threadCur) {
	    				break;
	    			}
	    			
	    			long n = streamPCMgetPosition();
	    			if (n < 0) {
	    				break;
	    			}
	    			// The stall timer resets whenever the position moves forward or the user has
	    			// paused, so only a frozen position during playback counts toward the
	    			// watchdog.
	    			if ((atCurPos < n) || (startPlaying == false)) {
	    				// reading now, or paused
	    				lastReadingTimeMs = System.currentTimeMillis();
	    			}
	    			
	    			atCurPos = n;
	    			try {
	    				Thread.sleep(threadSleepMs, 0);
	    			}
	    			catch (InterruptedException e) {
	    			}
    				// For example, if the position stays at 0 while playing, this check is first
    				// true on the poll about 10.2 s in (34 × 300 ms), and the loop ends.
    				if (lastReadingTimeMs + waitReadingTimeMs <= System.currentTimeMillis()) {
	    				// Watchdog
    					break;
    				}
	    		}
	    	
	    		// Accidental stop detection(After a certain time)
	    		if ((player == playerMy) && (streamPCMgetPosition() >= 0)) {
	    			// The handle is closed only if no newer stream has replaced it and the engine
	    			// still reports a valid position.
	    			streamPCMclose(playerMy);
	    		}
	    	}
	    	else {
	    		streamPCMclose(playerMy);
	    	}
	    	
	    	// PSstreamPCMclose clears playerLast, so a user stop makes this test false and no next
	    	// song starts. Only a natural end or a watchdog stop of the current stream
	    	// auto-advances.
	    	if (playerMy == playerLast) {
	    		playerLast = 0;
	    		if ((startPlaying == true) && (envGEQ.getPlayAllSongs() == true)) {
	    			runningAudioNext();
	    		}
	    	}
	    }
	}
	
	private boolean audioTrackRtn() {
		runningAudioTrack threadAudio = new runningAudioTrack();
		threadAudio.start();
		return true;
	}

	/**
	 * Reloads the saved song number and steps it by one, forward or back, through the current
	 * order, trying up to n times until a song has a non-negative id. It then saves the number and
	 * returns that song's file name, or null when the order is empty. If every step gives a
	 * negative id, the last one is still passed to getSongFileNameByID.
	 */
	private String getFilenameAudioNextPrev(boolean forPrev) {
		int i;
		int n;
		int id;
		String fname = null;

		envGEQ.getParameters();
		lastSongNum = envGEQ.getSongNum();
		
		// id
		songOrder songorder = new songOrder();
		songorder.loadOrderForCurrent();
		n = songorder.getIDlength();
		if ((n > 0)) {
			id = -1;
			if ((lastSongNum < 0) || (lastSongNum >= n)) {
				lastSongNum = 0;
			}
			for (i = 0 ; i < n ; i++) {
				int lastSongNumLoop;
				
				// Acquisition of next song number
				if (envGEQ.getPlayShuffle() == true) {
					lastSongNumLoop = songorder.getSongNumShuffle(lastSongNum);
				}
				else {
					lastSongNumLoop = lastSongNum;
				}
				if (forPrev == true) {
					lastSongNumLoop--;
				}
				else {
					lastSongNumLoop++;
				}
				// Java's % keeps the sign of the dividend, hence the fix-up. With n=5, forward
				// from 4 gives 5%5=0; back from 0 gives -1%5=-1, then -1+5=4.
				lastSongNumLoop = lastSongNumLoop % n;
				if (lastSongNumLoop < 0) {
					lastSongNumLoop += n;
				}

				// Acquisition of next song id
				if (envGEQ.getPlayShuffle() == true) {
					// In shuffle mode the step runs in shuffled order, and the result is mapped
					// back to a plain index, folded into 0..n-1 below if it falls outside.
					lastSongNum = songorder.getIDbyNumShuffle(lastSongNumLoop, !forPrev);
				}
				else {
					lastSongNum = lastSongNumLoop;
				}
				if ((lastSongNum < 0) || (lastSongNum >= n)) {
					lastSongNum = lastSongNum % n;
					if (lastSongNum < 0) {
						lastSongNum += n;
					}
				}

				id = songorder.getIDbyNum(lastSongNum);
				if (id >= 0) {
					break;
				}
			}
			
			envGEQ.setSongNum(lastSongNum);
			envGEQ.saveParameters();
			fname = envGEQ.getSongFileNameByID(id);
		}
		return fname;
	}
	
	/**
	 * Both next and previous start from position 0 and pass the direction on, so start's retry
	 * loop keeps moving the same way.
	 */
	private boolean runningAudioNext() {
		boolean rtn = false;
		String fname = getFilenameAudioNextPrev(false);
		
		if (fname != null) {
			rtn = start(fname, 0, false);
		}
		return rtn;
	}
	
	private boolean runningAudioPrev() {
		boolean rtn = false;
		String fname = getFilenameAudioNextPrev(true);
		
		if (fname != null) {
			rtn = start(fname, 0, true);
		}
		return rtn;
	}
	
	/**
	 * Restarts the saved song at the last computed play time. The time is clamped to 0, since it
	 * is -1 before any header has been read.
	 */
	private boolean runningAudioPlay() {
		boolean rtn = false;
		String fname;
		long startTime;

		// env
		envGEQ.getParameters();
		lastSongNum = envGEQ.getSongNum();

		// id
		songOrder songorder = new songOrder();
		songorder.loadOrderForCurrent();
		int n = songorder.getIDlength();
		if ((n > 0)) {
			if ((lastSongNum < 0) || (lastSongNum >= n)) {
				lastSongNum = 0;
			}
			
			// Acquisition of current song id
			int id = songorder.getIDbyNum(lastSongNum);
			fname = envGEQ.getSongFileNameByID(id);
			startTime = getCurrentPlayTime();
			if (startTime < 0) {
				startTime = 0;
			}
			
			rtn = start(fname, startTime, false);
		}
		return rtn;
	}
	
	/**
	 * Only records the song number and flag and saves the number; no audio starts.
	 */
	public void setStartPlaying(long songNum, boolean playingFlag) {
		lastSongNum = (int)songNum;
		startPlaying = playingFlag;
		setSongNumWithEnv(lastSongNum);
	}
	
	private void setSongNumWithEnv(int songNum) {
		envGEQ.getParameters();
		envGEQ.setSongNum(songNum);
		envGEQ.saveParameters();
	}
	
	/**
	 * Primes the offset so that getCurrentPlayTime reports pos before playback, once the rate and
	 * channel count are known. Always returns true.
	 */
	private boolean setSongNum(long songNum, long pos) {
		lastSongNum = (int)songNum;
		atOffsetPos = pos;
		atCurPos = 0;
		startPlaying = false;
		
		setSongNumWithEnv(lastSongNum);

		return true;
	}
	
	private boolean Istart(String path, long pos, long songNum, boolean forPrev) {
		boolean rtn;

		lastSongNum = (int)songNum;
		setSongNumWithEnv(lastSongNum);

		// Set before start because start's retry loop auto-advances only while startPlaying is
		// true.
		startPlaying = true;
		rtn = start(path, pos, forPrev);
		return rtn;
	}
	
	private void Istop() {
		startPlaying = false;
		stop();
	}
	
	private void Ipause() {
		// Cleared before pausing so the watcher treats the stopped position as a pause and the
		// 10-second watchdog does not end the stream.
		startPlaying = false;
		pause();
	}
	
	private void IunPause() {
		unPause();
		startPlaying = true;
	}
	
	/**
	 * Closes the current stream, then tries to open, seek and start path. On failure it stops
	 * unless both startPlaying and play-all are on; otherwise it moves to the next or previous
	 * file, gives up after five failures, and also gives up if stepping returns to the file it
	 * began with.
	 */
	private boolean start(String path, long pos, boolean forPrev) {
		boolean rtn = false;
		String inFname = path;
		int renzoku = 0;
		
		PSstreamPCMclose(player);
		for ( ; ; ) {
			if ((path != null) && (path.compareTo("") != 0)) {
				player = streamPCMopen(path);
				if (player > 0) {
					atOffsetPos = pos;
					atCurPos = 0;
					if ((streamPCMsetPos(player, pos) == pcm_st.PCM_ST_OK) && (streamPCMstart(player) == pcm_st.PCM_ST_OK)) {
						rtn = true;
						playerLast = player;
						// The generation is bumped before the new watcher is spawned, so the new
						// watcher copies the fresh value and any older watcher exits.
						threadCur++;
						audioTrackRtn();
					}
					else {
						PSstreamPCMclose(player);
					}
				}
			}
			if (rtn == true) {
				break;
			}
			
			threadCur++;
			streamPCMdeleteTmpDatas(playerLast);
			if ((startPlaying == false) || (envGEQ.getPlayAllSongs() == false)) {
				break;
			}
			
			// Automatic next song
			renzoku++;
			if (renzoku >= cantStartRenzokuMax) {
				showToast(this, "Can not Open Files.");
				break;
			}
			
			// file
			path = getFilenameAudioNextPrev(forPrev);
			// Getting the starting file name back means the whole order has been stepped through
			// without a playable song.
			if ((path != null) && (path.compareTo("") != 0) && (path.equals(inFname))) {
				// Discontinuity of repetition
				showToast(this, "Can not Playback a song.");
				break;
			}
		}
		
		return rtn;
	}
	
	/**
	 * Leaves startPlaying unchanged; Istop clears it first.
	 */
	private void stop() {
		PSstreamPCMclose(player);
	}
	
	private void pause() {
		if (player != 0) {
			streamPCMpause(player);
		}
	}
	
	private void unPause() {
		if (player != 0) {
			streamPCMstart(player);
		}
	}
	
	/**
	 * Bumps the generation even when the handle is 0, so any watcher exits within one poll.
	 * playerLast is cleared only when it names this handle, which keeps that watcher from
	 * auto-advancing.
	 */
	public void PSstreamPCMclose(long splayer) {
		threadCur++;
		if (splayer != 0) {
			streamPCMclose(splayer);
			if (playerLast == splayer) {
				playerLast = 0;
			}
		}
	}

	/**
	 * Blocks the caller, polling every 100 ms, and returns only once playerLast is 0.
	 */
	public void waitStopThread() {
		while (playerLast != 0) {
			try {
				Thread.sleep(100, 0);
			}
			catch (InterruptedException e) {
			}
		}
	}
	
	private long getPlayerNum() {
		return player;
	}
	
	/**
	 * True while a watcher's handle is registered, paused or not.
	 */
	private boolean nowPlayingSong() {
		return (playerLast > 0);
	}
	
	private int getCurrentSongNum() {
		return lastSongNum;
	}
	
	private long getDuration() {
		long rtn = streamPCMgetDuration();

		return rtn;
	}
	
	/**
	 * Works out the time as offset + atCurPos × 1000 / (rate × channels). For example, at 44100 Hz
	 * stereo the divisor is 88200, so atCurPos 441000 with offset 60000 gives 65000 ms.
	 */
	private long getCurrentPlayTime() {
		long rtn = -1;
		
		if (atCurPos >= 0) {
			int n = atSampleRate * atChannel;
			if (n != 0) {
				rtn = atOffsetPos;
				rtn += (atCurPos * 1000) / n;
			}
		}
		return rtn;
	}
	
	private long getCurrentLoadTime() {
		return streamPCMgetCurrentLoadTime();
	}
	
	private long getCurrentReadTime() {
		return streamPCMgetCurrentReadTime();
	}
	
	/**
	 * getParameters reloads the saved settings, but only the arguments reach the engine, and
	 * nothing is saved.
	 */
	private long setEqualizerParam(double minDecibel, double maxDecibel, long divideCnt, long[] hzs, double[] values) {
		long rtn;
		
		envGEQ.getParameters();
		rtn = streamPCMsetEqualizerParam(minDecibel, maxDecibel, divideCnt, hzs, values);
		return rtn;
	}
	
	private long setEqualizerMode(long eqMode) {
		long rtn;
		
		rtn = streamPCMsetEqualizerMode(eqMode);
		return rtn;
	}

	private long[] getSamplingBar(boolean wantWithDebugWave) {
		long[] rtn;
		
		rtn = streamPCMgetSamplingBar(wantWithDebugWave);
		
		return rtn;
	}

	private boolean setSamplingBarUse(boolean wantToUse) {
		boolean rtn;
		
		rtn = streamPCMsetSamplingBarUse(wantToUse);
		
		return rtn;
	}

	private boolean setSamplingBarUseDebug(boolean wantToUse) {
		boolean rtn;
		
		rtn = streamPCMsetSamplingBarUse2(wantToUse);
		
		return rtn;
	}

	private void showNotification(Context context, int iconID,
			String ticker, String title, String message) {
		// Tapping the notification reorders the existing player activity to the front instead of
		// stacking a new one. Id 0 matches the cancel in onDestroy.
		Notification notification =	new Notification(iconID, ticker, System.currentTimeMillis());
		Intent i = new Intent(context, AudioPlayerWithGEQplatinum.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent intent =	PendingIntent.getActivity(context, 0,	i, 0);
		notification.setLatestEventInfo(context, title,	message, intent);
		
		nm.cancel(0);
		nm.notify(0, notification);
	}

	/**
	 * Passes on the system scanner-finished event as the app's own broadcast action.
	 */
	private BroadcastReceiver sIntentReceiver = new BroadcastReceiver(){
		String action = null;
		
	    public void onReceive(Context context, Intent intent) {
	        action = intent.getAction();
	    	if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
				WithEQsendBroadcast(envConst.ACTION_MUSIC_SCANNER_FINISHED);
	    	}
	
	    }
	};  

	/**
	 * These fields carry the interrupted song's file and position from the ring or off-hook event
	 * to the idle event.
	 */
	private long breakTimePos = 0;
	private boolean breakTimeReturn = false;
	private String breakTimeFname = null;
	
	private void WithEQsendBroadcast(String act) {
		Intent intnt = new Intent(act, null);
		sendBroadcast(intnt);
	}
	
	/**
	 * Handles media buttons on key-up only. Hook or play/pause within 500 ms of the last single
	 * click becomes next; a single click becomes stop while playing and play otherwise. Stop, next
	 * and previous pass through unchanged, and other keys are ignored.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		final long timeoutMsec = 500;
		String action = null;
		KeyEvent event = null;
		
	    public void onReceive(Context context, Intent intent) {
	        action = intent.getAction();
	    	if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
	            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	            if (event == null) {
	                // abortBroadcast stops an ordered broadcast from reaching lower-priority
	                // receivers.
	                abortBroadcast();
	                return;
	            }
	            
	            int keycode = KeyEvent.KEYCODE_UNKNOWN;
	            int act = event.getAction();
	            long eventtime = event.getEventTime();
	            if (act == KeyEvent.ACTION_UP) {
		            boolean setLastTm = false;
		            keycode = event.getKeyCode();
		            switch (keycode) {
	                	case KeyEvent.KEYCODE_HEADSETHOOK:
	                	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	                		// double click skips to the next song
	                		if ((eventtime - mLastClickTime) < timeoutMsec) {
	                            keycode = KeyEvent.KEYCODE_MEDIA_NEXT;
			                }
		                	else {
	                			mLastClickTime = eventtime;
	                			setLastTm = true;
		                        if (nowPlayingSong() == true) {
		                            keycode = KeyEvent.KEYCODE_MEDIA_STOP;
		                        }
		                        else {
		                        	keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
		                        }
		                    }
	                    	break;

	                	case KeyEvent.KEYCODE_MEDIA_STOP:
	                	case KeyEvent.KEYCODE_MEDIA_NEXT:
	                	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	                		break;
	                	
	                	default:
	                		keycode = KeyEvent.KEYCODE_UNKNOWN;
	                		break;
	            	}
		            if (setLastTm == false) {
		                // Pushes the last-click time more than 500 ms into the past, so the next
		                // click counts as a single one. For example, clicks at 1000 and 1300 give
		                // next, then the time becomes 799, and a click at 1500 (701 ms later) is
		                // single again.
		                mLastClickTime = eventtime - timeoutMsec - 1;
		            }
	            }
	            
	            abortBroadcast();
	            
	            if (keycode != KeyEvent.KEYCODE_UNKNOWN) {
	            	// The resulting playback change runs on a separate thread instead of inside
	            	// onReceive.
	            	threadBroadcastRtn(keycode);
	            }
	    	}
	    }
	};
	
	/**
	 * Play/pause resumes the saved song at its last time. Next and previous first stop any live
	 * stream, then step through the order with startPlaying true, so a failed open can
	 * auto-advance.
	 */
	class runningBroadcastHeadsetControllerTrack extends Thread {
		final int keycode = threadBroadcastKeycode;	// taken when the key arrives, not when the thread runs

	    public void run() {
	    	if (keycode != KeyEvent.KEYCODE_UNKNOWN) {
	    		switch (keycode) {
		    		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	    				threadCur++;
		    			startPlaying = true;
		    			runningAudioPlay();
		    			break;
		    			
		    		case KeyEvent.KEYCODE_MEDIA_STOP:
		    			Istop();
		    			break;
		    			
		    		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		    		case KeyEvent.KEYCODE_MEDIA_NEXT:
		    			if (nowPlayingSong() == true) {
		    				Istop();
		    			}
	    				threadCur++;
		                startPlaying = true;

	    				if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			                runningAudioNext();
		                }
		                else {
			                runningAudioPrev();
		                }
		    			break;
		    			
		    		default:
		    			break;
		    	}
	    	}
	    }
	}
	
	/**
	 * Hand-off slot: the new thread's keycode field copies it while the thread object is being
	 * built.
	 */
	private int threadBroadcastKeycode = 0;
	private boolean threadBroadcastRtn(int keycode) {
		threadBroadcastKeycode = keycode;
		runningBroadcastHeadsetControllerTrack threadBroadcast = new runningBroadcastHeadsetControllerTrack();
		threadBroadcast.start();
		return true;
	}
    private static void showToast(Context context, String text ) 
    { 
    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Handle-taking calls expect a value returned by streamPCMopen. getPosition, getDuration and
	 * the time getters take no handle.
	 */
	public native boolean streamPCMinit(long sdkVersion);
	public native long streamPCMopen(String path);
	public native boolean streamPCMusable(String path);
	public native boolean streamPCMisLocked(long handle, long now_tm);
	public native boolean streamPCMgetHeader(long handle, byte re_header[]);
	public native boolean streamPCMread(long handle, long buff_size, byte buffer[]);
	public native long streamPCMgetPosition();
	public native int streamPCMsetPos(long handle, long offset);
	public native int streamPCMstart(long handle);
	public native int streamPCMpause(long handle);
	public native int streamPCMclose(long handle);
	public native long streamPCMgetDuration();
	public native String streamPCMerrorInfo();
	
	public native long streamPCMsetEqualizerParam(double minDecibel, double maxDecibel, long divideCnt, long[] hzs, double[] values);
	public native long streamPCMsetEqualizerMode(long eqMode);
	public native void streamSetPCMvolume(double leftVolume, double rightVolume);
	public native long streamPCMGetBufferMaxSize();
	public native long streamPCMGetStacksMaxSize();
	public native double[] streamGetPCMvolume();
	public native void streamPCMSetNoiseCanceler(boolean useFlag);
	public native boolean streamPCMdeleteTmpDatas(long handleDelete);
	public native void eqSetBoost(double boost);
	public native double eqGetBoost();
	public native double eqGetBoostDefault();
	public native double eqGetBoostAreaMin();
	public native double eqGetBoostAreaMax();

	public native long streamPCMgetCurrentLoadTime();	// mSec.
	public native long streamPCMgetCurrentReadTime();

	public native long[] streamPCMgetSamplingBar(boolean wantWithDebugWave);
	public native boolean streamPCMsetSamplingBarUse(boolean wantToUse);
	public native boolean streamPCMsetSamplingBarUse2(boolean wantToUse);

	public class pcmDataVersion {
		public static final int PCM_DATA_FORMAT_VER = 1;	// 0x00000001
		public static final int PCM_DATA_FORMAT_ID1 = -1992092586;
		public static final int PCM_DATA_FORMAT_ID2 = 1984468025;
	}
	
	/**
	 * start accepts a stream only when both streamPCMsetPos and streamPCMstart return PCM_ST_OK.
	 */
	public class pcm_st {
		public static final int PCM_ST_ERR  = -1;	// Error
		public static final int PCM_ST_OK   = 0;	// Read is successful
		public static final int PCM_ST_EOF  = 1;	// End of data
		public static final int PCM_ST_WARN  = 2;	// Warning
	}
	
	public class pcm_run_st {
		public static final int PCM_RUN_ST_ERR   = -1;	// Error occurrence
		public static final int PCM_RUN_ST_NONE  = 0;	// Handle is invalid
		public static final int PCM_RUN_ST_OPEN  = 1;	// Open
		public static final int PCM_RUN_ST_GOT_HEAD = 2;	// Got Header of PCM
		public static final int PCM_RUN_ST_RUNNING  = 3;	// Running
		public static final int PCM_RUN_ST_PAUSE    = 4;	// Pause
		public static final int PCM_RUN_ST_END      = 5;	// End of PCM
	}
	
	public class chancID {
		public static final int PCM_DATAKIND_FORMAT = 0;
		public static final int PCM_DATAKIND_HEADER = 1;
		public static final int PCM_DATAKIND_PCM    = 2;
		public static final int PCM_DATAKIND_END    = 3;
		public static final int PCM_DATAKIND_BREAK  = 4;	// Break data
	}

	
}
