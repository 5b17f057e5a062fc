/*
 * Declares the commands and queries that the player service answers: song selection, play state
 * and times, equalizer parameters and mode, volume, noise canceler, boost and the sampling bars.
 * Stub ties an implementation to the interface descriptor. asInterface turns a binder back into
 * the interface by local lookup only, with no proxy to carry calls between processes.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// The player service's interface, in the form AIDL gives it.
// The service runs in the app's own process, so the Stub hands out the local object.
public interface IPlayerService extends IInterface {

	/**
	 * Implementations extend Stub. The constructor registers the object under DESCRIPTOR, so a
	 * later queryLocalInterface with the same string returns that object.
	 */
	public static abstract class Stub extends Binder implements IPlayerService {
		private static final String DESCRIPTOR = "jp.taldatia.audioplayerwithgeqplatinum.IPlayerService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. It also returns null when the binder has no local
		 * interface under DESCRIPTOR, such as one from another process, because
		 * queryLocalInterface then gives null.
		 */
		public static IPlayerService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IPlayerService)obj.queryLocalInterface(DESCRIPTOR);
		}

		/**
		 * The Stub is its own binder, so asBinder and asInterface lead back to the same object.
		 */
		public IBinder asBinder() {
			return this;
		}
	}

	public void setStartPlaying(long songNum, boolean playingFlag) throws RemoteException;
	public boolean setSongNum(long songNum, long pos) throws RemoteException;
	public boolean start(String path, long pos, long songNum, boolean forPrev) throws RemoteException;
	public void pause() throws RemoteException;
	public void unPause() throws RemoteException;
	public void stop() throws RemoteException;
	public long getPlayerNum() throws RemoteException;
	/**
	 * Returns nothing, so any playback info it gives must come back through the array the caller
	 * passes in.
	 */
	public void getCurrentPlaybackInfo(int[] pinfo) throws RemoteException;
	public boolean nowPlayingSong() throws RemoteException;
	public long getCurrentSongNum() throws RemoteException;
	public long getDuration() throws RemoteException;
	public long getCurrentPlayTime() throws RemoteException;
	public long getCurrentLoadTime() throws RemoteException;
	public long getCurrentReadTime() throws RemoteException;
	public long setEqualizerParam(double minDecibel, double maxDecibel, long divideCnt, long[] hzs, double[] values) throws RemoteException;
	public long setEqualizerMode(long eqMode) throws RemoteException;
	public void setVolume(double leftVolume, double rightVolume) throws RemoteException;
	public double[] getVolume() throws RemoteException;
	public void setNoiseCanceler(boolean useFlag) throws RemoteException;
	public void eqSetBoost(double boost) throws RemoteException;
	public double eqGetBoost() throws RemoteException;
	public double eqGetBoostDefault() throws RemoteException;
	public double eqGetBoostAreaMin() throws RemoteException;
	public double eqGetBoostAreaMax() throws RemoteException;
	public long[] getSamplingBar(boolean wantWithDebugWave) throws RemoteException;
	public boolean setSamplingBarUse(boolean wantToUse) throws RemoteException;
	public boolean setSamplingBarUseDebug(boolean wantToUse) throws RemoteException;
}
