/*
 * Shows a single-choice dialog of names and reports each pick through change(int), whose body is
 * empty here so a subclass can override it. Tapping an item applies it at once. OK applies the
 * current pick, while Cancel or a back-press restores the index that was selected when the dialog
 * opened.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EQmodeSelectDLg {
	private String[] choices = null;
	private int oldNum = 0;
	private int curNum = 0;
	private Context context = null;
	private AlertDialog.Builder dlg = null;

	EQmodeSelectDLg(Context cont, String[] iChoices){
		context = cont;
		choices = iChoices;
	}
	
	public void show(String listName){
		// dlg acts as an open flag: while a dialog is up, further show calls do nothing, and each
		// closing path sets it back to null.
		if(dlg == null){
			int cnt;
			curNum = 0;
			cnt = choices.length;
			// If no name matches exactly, the first entry stays preselected.
			for(int i = 0; i < cnt; i++){
				if(listName.compareTo(choices[i]) == 0){
					curNum = i;
					break;
				}
			}
			oldNum = curNum;
			dlg = new AlertDialog.Builder(context);
			dlg.setTitle("Preset Equalizer");
			dlg.setCancelable(true);
			dlg.setSingleChoiceItems(choices, curNum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int indexSelected) {
							curNum = indexSelected;
							change(curNum);
						}
					}
			);
			dlg.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							change(curNum);
							dlg = null;
						}
					}
			);
			dlg.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							change(oldNum);
							dlg = null;
						}
					}
			);
			dlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							change(oldNum);
							dlg = null;
						}
					}
			);
			dlg.show();
		}
	}
	
	public void change(int position){
		
	}
}
