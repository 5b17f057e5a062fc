/*
 * Shows a dialog listing the playback sort order, one row per position, and lets the user pick the
 * sort kind for each row through a second radio-button dialog. open copies the given kinds into
 * SortNums and builds the rows. A touch on a row's button calls changePBorder with that row's
 * index, and its OK writes the picked kind back into SortNums and the button label. Only the outer
 * OK hands the edited array to changedPBorder.finish.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class playbackSortDLg{

	private Context scontext;
    private SortButton[] wButton;
    private changedPBorder ChgPBord;
    /**
     * Working copy of the order; the caller's array is never written, and changes reach the caller
     * only through finish.
     */
    private int[] SortNums;
    /**
     * The row being edited, kept for the chooser's OK listener.
     */
    private int CurSortID;

    /**
     * Each row shows its 1-based position and a SortButton whose view ID is the row index, e.g.
     * the third row has label 3 and ID 2.
     */
    public void open( Context context, int[] sortNums, changedPBorder chgPBord ){

		scontext = context;
	    ChgPBord = chgPBord;
	    int n = sortNums.length;
	    wButton = new SortButton[n];
	    SortNums = new int[n];
	    for( int i=0; i < n; i++ ){
	    	SortNums[i] = sortNums[i];
	    }

	    AlertDialog.Builder dlg = new AlertDialog.Builder( context );
        dlg.setIcon( R.drawable.ic_menu_list_l );
        dlg.setTitle( context.getString(R.string.menu_playback_sort_str) );

        ScrollView scroll = new ScrollView(scontext);
        scroll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
	    LinearLayout layoutTop = new LinearLayout(context);
	    layoutTop.setOrientation( LinearLayout.VERTICAL );
	    layoutTop.setGravity( Gravity.LEFT );
	    layoutTop.setPadding( 5, 5, 5, 5 );
	    scroll.addView(layoutTop);

	    for( int i = 0; i < SortNums.length; i++ ){
		    LinearLayout layoutBox = new LinearLayout(context);
		    layoutBox.setOrientation( LinearLayout.HORIZONTAL );
		    layoutBox.setGravity( Gravity.LEFT );
		    layoutBox.setPadding( 5, 0, 5, 0 );
		    TextView orderLabel = new TextView( context );
		    orderLabel.setText( Integer.toString(i+1) );
		    layoutBox.addView(orderLabel);
	
			wButton[i] = new SortButton( context );
			wButton[i].setId(i);
			wButton[i].setText( pvSortStr( SortNums[i] ) );
			layoutBox.addView(wButton[i]);
			layoutTop.addView(layoutBox);
	    }

		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			    // finish receives the internal array itself; Cancel drops every per-row choice.
			    ChgPBord.finish( SortNums );
			}
		});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				// キャンセル時に呼ばれる
			}
		});
		dlg.show();
	}

	/**
	 * Opens the chooser for its own row on ACTION_DOWN, using its ID as the row index; returning
	 * true keeps the rest of the gesture.
	 */
	private class SortButton extends Button {

		public SortButton( Context context ){
		    super( context );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event ){

		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	changePBorder( getId() );
		    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    }
		    super.onTouchEvent( event );

			return true;
		}
	}

    // ソート種別 0:アーティスト 1:タイトル 2:アルバム 3:トラック それ以外:時間
    private int pvSortStr( int sortNum ){

    	// Matches against the changedPBorder constants; any value equal to none of the four gets
    	// the time label.
    	int snum;
    	if( sortNum == changedPBorder.SORT_BY_ARTIST ){
    		snum = R.string.pv_sort_by_artist_str;
    	}
    	else if( sortNum == changedPBorder.SORT_BY_ALBUM ){
    		snum = R.string.pv_sort_by_album_str;
    	}
    	else if( sortNum == changedPBorder.SORT_BY_TITLE ){
    		snum = R.string.pv_sort_by_title_str;
    	}
    	else if( sortNum == changedPBorder.SORT_BY_TRACK ){
    		snum = R.string.pv_sort_by_track_str;
    	}
    	else{
    		snum = R.string.pv_sort_by_time_str;
    	}
    	return( snum );
    }

    /**
     * The radio ID equals the sort kind, so the checked ID is the kind itself.
     */
    public void makeOnePBorder( RadioGroup layoutBox, int setOrder, int CurOrder ){
		RadioButton rb = new RadioButton(scontext);
		rb.setText( pvSortStr( setOrder ) );
		rb.setId(setOrder);
		rb.setChecked( CurOrder == setOrder );
		layoutBox.addView(rb);
    }

    /**
     * Offers every kind from 0 to SORT_BY_MAX - 1 and marks the row's current one; nothing stops
     * choosing a kind already used in another row. curSortID must be a valid index into the array
     * given to open.
     */
    public void changePBorder( int curSortID ){
    	CurSortID = curSortID;

    	int CurOrder = SortNums[CurSortID];

		AlertDialog.Builder dlg = new AlertDialog.Builder( scontext );
        dlg.setIcon( R.drawable.ic_menu_list_l );
        dlg.setTitle( scontext.getString(R.string.menu_playback_sort_str) );

        ScrollView scroll = new ScrollView(scontext);
        scroll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
        RadioGroup layoutBox = new RadioGroup(scontext);
        layoutBox.setOrientation( LinearLayout.VERTICAL );
        layoutBox.setGravity( Gravity.LEFT );
        layoutBox.setPadding(10, 5, 10, 5 );
        scroll.addView(layoutBox);

        for( int i = 0; i < changedPBorder.SORT_BY_MAX; i++ ){
            makeOnePBorder( layoutBox, i, CurOrder );
        }
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				SortNums[CurSortID] = layoutBox.getCheckedRadioButtonId();
				wButton[CurSortID].setText( pvSortStr( SortNums[CurSortID] ) );
			}
		});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				// キャンセル時に呼ばれる
			}
		});
		dlg.show();
	}

    public playbackSortDLg(){
    }
}
