/*
 * A constructor plus changeTextSize and changeTextColor, all with empty bodies.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

public class songInfoChange{
	public songInfoChange(){
	}

	public void changeTextSize(){
	}

	public void changeTextColor(){
	}
}
