package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PlayListSelectDLg {
  private String[] choices = null;
  private int[] ordernums = null;
  private int curnumnum = 0;
  private Context context;
  
  PlayListSelectDLg(Context cont) {
    context = cont;
  }
  
  public void show (String listName ) {
    int            cnt;
    songOrder      songorder;
    
    cnt       = 0;
    songorder = new songOrder();
    ordernums = songorder.getOrderNums();
    if ( ordernums == null ){
      ordernums = new int[1];
      ordernums[0] = songorder.getCurrentOrderNum();
    }
    curnumnum = 0;
    for( int i = 0; i < ordernums.length; i++ ){
      if ( ordernums[i] >= 0 ){
        cnt++;
      } else {
        break;
      }
    }
    choices = new String[cnt];
    for(int i = 0; i < cnt; i++) {
      choices[i] = songorder.inqOrderListName(ordernums[i]);
      if(listName.compareTo(choices[i]) == 0) {
        curnumnum = i;
      } 
    }
    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
    dlg.setIcon(R.drawable.ic_menu_list_l);
    dlg.setTitle(context.getString(R.string.menu_playback_select_str));
    dlg.setCancelable( true );
    dlg.setSingleChoiceItems(choices, curnumnum, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int indexSelected){
          curnumnum = indexSelected;
        }
    });
    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton){
        int editOrderNum = ordernums[curnumnum];
        change(editOrderNum);
      }
    });
    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton){
      }
    });
    dlg.show();
  }
  
  public void change(int edOrderNum) {
    
  }
}
