/*
 * A constructor and three command methods, all with empty bodies.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

public class geqBarCommand{

	public geqBarCommand(){
	}

	public void execCommand(){
	}

	public void saveDirectOn( boolean direct ){
	}

	public void resetCommand(){
	}
}
