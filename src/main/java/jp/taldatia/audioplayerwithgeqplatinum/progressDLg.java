/*
 * Wraps a horizontal, non-cancelable ProgressDialog whose range is shifted so min maps to 0;
 * setPos and stop do nothing until show has created the dialog.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.ProgressDialog;
import android.content.Context;

public class progressDLg{
	private Context context;
	private String title;
	private int IconRes;
    private int sMin;
    private int sMax;
    private int curPos;
    private ProgressDialog dlg = null;

    progressDLg( Context cont, String ititle, int iconRes, int min, int max, int CurPos ){
    	context = cont;
    	title = ititle;
    	IconRes = iconRes;
        sMin = min;
        sMax = max;
        curPos = CurPos;
    }

    public void cancelDlg(){
    }

    public void stop(){
        if( dlg != null ){
        	dlg.dismiss();
       }
    }

    public void setPos( int curPos ){
        if( dlg != null ){
            dlg.setProgress(curPos-sMin);
        }
    }

    public ProgressDialog show(){
		dlg = new ProgressDialog(context);
		dlg.setTitle(title);
		dlg.setIcon( IconRes );
		dlg.setIndeterminate(false);
		dlg.setCancelable(false);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// E.g. min 10, max 110 and position 35 give a bar of 0..100 at 25.
		dlg.setMax(sMax-sMin);
		dlg.setProgress(curPos-sMin);

		dlg.show();
	    return(dlg);
	}
}
