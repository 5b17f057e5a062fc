/*
 * Shows a single-choice dialog of play-order list names taken from `songOrder`, and on OK passes
 * the chosen entry's order number to `change`. `show` collects the order numbers, keeps the
 * leading run of non-negative ones, maps each to a name and preselects the entry equal to
 * `listName`. The chosen entry is held in `curNum`, which the list listener writes and the OK
 * listener reads.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PlayListSelectDLg {
  private String[] choices = null;
  private int[] ordernums = null;
  private int curNum = 0;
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
    // With no order numbers, the current order number becomes the only entry.
    if ( ordernums == null ){
      ordernums = new int[1];
      ordernums[0] = songorder.getCurrentOrderNum();
    }
    curNum = 0;
    // Counting stops at the first negative number, so {3, 0, -1, 5} gives cnt 2 and 5 is never
    // shown.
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
      // Needs an exact name match; if several names match, the last one is preselected, and with
      // none the first entry is.
      if(listName.compareTo(choices[i]) == 0) {
        curNum = i;
      } 
    }
    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
    dlg.setIcon(R.drawable.ic_menu_list_l);
    dlg.setTitle(context.getString(R.string.menu_playback_select_str));
    dlg.setCancelable( true );
    dlg.setSingleChoiceItems(choices, curNum, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int indexSelected){
          curNum = indexSelected;
        }
    });
    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton){
        // `choices` was built from the first cnt entries of `ordernums`, so the dialog index maps
        // straight back to an order number.
        int editOrderNum = ordernums[curNum];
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
