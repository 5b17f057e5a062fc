package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EQmodeSelectDLg {
	private String[] choices = null;
	private int oldnumnum = 0;
	private int curnumnum = 0;
	private Context context = null;
	private AlertDialog.Builder dlg = null;

	EQmodeSelectDLg(Context cont, String[] iChoices){
		context = cont;
		choices = iChoices;
	}
	
	public void show(String listName){
		if(dlg == null){
			int cnt;
			curnumnum = 0;
			cnt = choices.length;
			for(int i = 0; i < cnt; i++){
				if(listName.compareTo(choices[i]) == 0){
					curnumnum = i;
					break;
				}
			}
			oldnumnum = curnumnum;
			dlg = new AlertDialog.Builder(context);
			dlg.setTitle("Preset Equalizer");
			dlg.setCancelable(true);
			dlg.setSingleChoiceItems(choices, curnumnum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int indexSelected) {
							curnumnum = indexSelected;
							change(curnumnum);
						}
					}
			);
			dlg.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							change(curnumnum);
							dlg = null;
						}
					}
			);
			dlg.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							change(oldnumnum);
							dlg = null;
						}
					}
			);
			dlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							change(oldnumnum);
							dlg = null;
						}
					}
			);
			dlg.show();
		}
	}
	
	public void change(int edOrderNum){
		
	}
}
