/*
 * A constructor and an exec method taking an int id, both empty.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

public class playerCommand{
	public playerCommand(){
	}

	public void exec( int id ){
	}
}
