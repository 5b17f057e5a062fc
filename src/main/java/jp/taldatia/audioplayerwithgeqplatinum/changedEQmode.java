/*
 * Provides only an empty finish(int) hook; calling it does nothing.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

public class changedEQmode {
	public void finish(int eqMode) {
	}
}
