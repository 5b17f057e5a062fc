/*
 * Shows the equalizer settings dialog: a noise canceler checkbox (or a read-only line), a button
 * naming the EQ mode, and a reversed slider for the boost. paramsCommand loads the boost range
 * from IPlayerService and the saved values from envWithGEQ into fields that the listeners, the
 * EQButton and the mode chooser from changeEQmode all read and change, so it must run before the
 * others. Nothing is stored until the outer OK, which saves boost and noise canceler, sends them
 * to the service and passes the mode to changedEQmode.finish. Which modes are offered, and how
 * mode 0 is labeled, follow selectableEQmodeBeauty, which checks CPU speed only while the noise
 * canceler is on.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class eqParamDLg{

	/**
	 * Results of selectableEQmodeBeauty, ordered from unusable to fully usable; eqModeStr and
	 * changeEQmode compare against NO and OK.
	 */
	public static final int EQ_SHARP_MODE_USABLE_NO = 0;
	public static final int EQ_SHARP_MODE_USABLE_HATENA = 1;
	public static final int EQ_SHARP_MODE_USABLE_OK = 2;

	private final int EQ_SHARP_MODE_NEED1_MHZ = 810; // このMHz以上ならビューティーモード使用可
	private final int EQ_SHARP_MODE_NEED2_MHZ = 500; // このMHz以上ならビューティーモード条件付きで使用可

    /**
     * Slider steps per boost unit: with 4.0, each SeekBar step is 0.25 of boost.
     */
    private final double EQ_BOOST_DIV = 4.0;

    private double eqBoostDef;
    private double eqBoostMin;
    private double eqBoostMax;

    /**
     * The shown value is the distance from the default, so the default displays as 0.00; e.g.
     * default 6.0 and boost 4.5 show as 1.50.
     */
    public double viewBoost( double boost ){
    	return( eqBoostDef - boost );
    }

    public String viewBoostStr( double boost ){
    	return String.format("%.02f", viewBoost(boost) );
    }

    /**
     * Without the noise canceler the result is always OK; with it, the result follows getCPUspeed,
     * e.g. a result of 600 is at least 500 but under 810 and gives EQ_SHARP_MODE_USABLE_HATENA.
     */
    public int selectableEQmodeBeauty( boolean NoiseCanceler ){
    	int rtn;
    	if( NoiseCanceler ){
	    	cpuinfo ci = new cpuinfo();
	    	int cpuSpeed = ci.getCPUspeed();
	    	if( cpuSpeed >= EQ_SHARP_MODE_NEED1_MHZ ){
	    		rtn = EQ_SHARP_MODE_USABLE_OK;
	    	}
	    	else if( cpuSpeed >= EQ_SHARP_MODE_NEED2_MHZ ){
	    		rtn = EQ_SHARP_MODE_USABLE_HATENA;
	    	}
	    	else{
	    		rtn = EQ_SHARP_MODE_USABLE_NO;
	    	}
    	}
    	else{
    		rtn = EQ_SHARP_MODE_USABLE_OK;
    	}
    	return( rtn );
    }

	/**
	 * Working state shared by the dialogs and listeners; paramsCommand reloads each of these on
	 * every call, so edits dropped by Cancel do not carry over to the next opening.
	 */
	private Context scontext;
	private IPlayerService Interface;
	private boolean NoiseCanceler;
	private int EQmode;
    private double eqBoost;
    private EQButton wButton;
    private envWithGEQ EnvGEQ;
    private changedEQmode ChgEqMode;
    private boolean NoiseCancelerUse;

    public void paramsCommand( Context context, IPlayerService iInterface, envWithGEQ envGEQ, boolean noiseCancelerUse, changedEQmode chgEqMode ){
		scontext = context;

		NoiseCancelerUse = noiseCancelerUse;
		Interface = iInterface;
		EnvGEQ = envGEQ;
		ChgEqMode = chgEqMode;

		try{
			eqBoostDef = Interface.eqGetBoostDefault();
			eqBoostMin = Interface.eqGetBoostAreaMin();
			eqBoostMax = Interface.eqGetBoostAreaMax();
		}catch( Exception e ){
			// With min equal to max, the slider's maximum becomes 0, so the boost stays at the
			// saved value.
			eqBoostDef = eqBoostMin = eqBoostMax = EnvGEQ.getEqBoost(); // no service: keep the saved boost
		}

		NoiseCanceler = EnvGEQ.getNoiseCanceler();
		EQmode = EnvGEQ.getEQmode();

	    eqBoost = EnvGEQ.getEqBoost();
	    if( eqBoost < eqBoostMin || eqBoost > eqBoostMax ){
	    	eqBoost = eqBoostDef; // 範囲外ならデフォルト値
	    }

		AlertDialog.Builder dlg = new AlertDialog.Builder( context );
        dlg.setIcon( R.drawable.ic_eq2 );
        dlg.setTitle( context.getString(R.string.menu_eq_mode_str) );

		ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
	    LinearLayout layoutBox = new LinearLayout(context);
	    layoutBox.setOrientation( LinearLayout.VERTICAL );
	    layoutBox.setGravity( Gravity.LEFT );
	    layoutBox.setPadding(10, 5, 10, 5 );
	    scroll.addView(layoutBox);

        if( NoiseCancelerUse ){
            ncBox = new CheckBox( context );
            ncBox.setText( context.getString( R.string.menu_noise_canceler_str ) + " (def:On)" );
            // The initial state is set before the listener is attached, so it does not run the
            // listener, which needs wButton created further down.
            ncBox.setChecked( NoiseCanceler );
            ncBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            	// ノイズキャンセラー切替時にEQモードの表示を更新する
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                	NoiseCanceler = isChecked;
                	// Turning the canceler on can make mode 0 less than fully usable; a current
                	// mode of 0 or below is then moved to mode 1, and that change stays even if
                	// the box is cleared again.
                	if( EQmode <= 0 ){
	           			if( selectableEQmodeBeauty( NoiseCanceler ) != EQ_SHARP_MODE_USABLE_OK ){
            				EQmode = 1;
	            		}
                	}
                	wButton.setText( eqModeStr( EQmode ) );
                }
            });
            layoutBox.addView(ncBox);
        }
        else{ // ノイズキャンセラーを変更できない場合は表示のみ
            TextView txt = new TextView( context );
            txt.setText( context.getString( R.string.menu_noise_canceler_str ) +  ": " + ( NoiseCanceler ? "On" : "Off" ) );
            layoutBox.addView(txt);
        }

	    TextView eqModeLabel = new TextView( context );
	    eqModeLabel.setText( context.getString( R.string.menu_eq_mode_str ) + ": " );
	    layoutBox.addView(eqModeLabel);

		wButton = new EQButton( context );
		wButton.setText( eqModeStr( EQmode ) );
		layoutBox.addView(wButton);

	    LinearLayout lineBox = new LinearLayout(context);
	    lineBox.setOrientation( LinearLayout.HORIZONTAL );
	    lineBox.setGravity( Gravity.LEFT );
	    layoutBox.addView(lineBox);

	    TextView titleTxt = new TextView( context );
	    titleTxt.setText( context.getString( R.string.menu_eq_boost_str ) + " (def:" +  viewBoostStr( eqBoostDef ) + "): " );
	    lineBox.addView(titleTxt);

	    final TextView SizeTxt = new TextView( context );
	    SizeTxt.setText( viewBoostStr( eqBoost ) );
	    lineBox.addView(SizeTxt);

	    final SeekBar seekBar = new SeekBar( context );
	    // The slider is reversed: it runs from 0 at eqBoostMax to (max - min) * 4 at eqBoostMin.
	    // E.g. a range of -12..12 gives 96 steps, and a boost of 0 sits at progress 48. The int
	    // cast drops fractions, so a boost between quarter steps lands on the step nearer
	    // eqBoostMax.
	    seekBar.setMax((int)((eqBoostMax-eqBoostMin)*EQ_BOOST_DIV));
	    seekBar.setProgress((int)((eqBoostMax-eqBoost)*EQ_BOOST_DIV));
	    seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
	        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch ) {
				// Inverse of the progress mapping: progress 50 in a -12..12 range gives 12 - 12.5
				// = -0.5. Only the field and the label change here.
				eqBoost = eqBoostMax - (double)progress/EQ_BOOST_DIV;
			    SizeTxt.setText( viewBoostStr( eqBoost ) );
	        }
	        public void onStartTrackingTouch( SeekBar seekBar ){
				eqBoost = eqBoostMax - (double)seekBar.getProgress()/EQ_BOOST_DIV;
			    SizeTxt.setText( viewBoostStr( eqBoost ) );
	        }
	        public void onStopTrackingTouch( SeekBar seekBar ){
				eqBoost = eqBoostMax - (double)seekBar.getProgress()/EQ_BOOST_DIV;
			    SizeTxt.setText( viewBoostStr( eqBoost ) );
	        }
	    });
	    layoutBox.addView(seekBar);

		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				// The boost is recomputed from the slider and stored in envWithGEQ before the
				// service is called, so a failing service call does not undo the stored values.
				int progress = seekBar.getProgress();
				eqBoost = eqBoostMax - (double)progress/EQ_BOOST_DIV;
				EnvGEQ.setEqBoost( eqBoost );
				if( NoiseCancelerUse ){
					EnvGEQ.setNoiseCanceler(NoiseCanceler);
				}
				EnvGEQ.saveParameters();
				// Exceptions from the service are ignored and finish still runs with the chosen
				// mode; the mode itself is not written to envWithGEQ here.
				try{
					if( NoiseCancelerUse ){
						Interface.setNoiseCanceler(NoiseCanceler);
					}
					Interface.eqSetBoost( eqBoost );
				}catch( Exception e ){
				}
				ChgEqMode.finish( EQmode );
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
     * Opens the mode chooser on ACTION_DOWN rather than on click; calling super keeps the pressed
     * look, and returning true claims the rest of the gesture.
     */
    private class EQButton extends Button {

		public EQButton( Context context ){
		    super( context );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event ){

		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	changeEQmode();
		    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    }
		    super.onTouchEvent( event );

			return true;
		}
	}

    // EQモード 0:ビューティー 1:ベター 2:ファスト
    private int eqModeStr( int eqMode ){

		// Returns a string resource ID, not text. A mode of 0 or below is shown as mode 1 when
		// mode 0 is unusable. Mode 0 gets the beauty2 label only when fully usable, and the plain
		// beauty label for HATENA. Any other value, such as -1 while mode 0 is usable, falls to
		// the better label.
		int snum;
    	if( eqMode <= 0 &&
    		selectableEQmodeBeauty( NoiseCanceler ) == EQ_SHARP_MODE_USABLE_NO
    																		){
    		eqMode = 1;
    	}
    	if( eqMode == 0 ){
    		if( selectableEQmodeBeauty( NoiseCanceler ) == EQ_SHARP_MODE_USABLE_OK ){
    			snum = R.string.menu_eq_mode_beauty2_str;
    		}
    		else{
    			snum = R.string.menu_eq_mode_beauty_str;
    		}
    	}
    	else if( eqMode == 2 ){
    		snum = R.string.menu_eq_mode_fast_str;
    	}
    	else{
    		snum = R.string.menu_eq_mode_better_str;
    	}
    	return( snum );
    }

    /**
     * Unlike eqModeStr, this ignores the CPU check: 0 gets the beauty explanation, 2 the fast one,
     * and every other value the better one.
     */
    private int eqModeExpStr( int eqMode ){
		int snum;
    	if( eqMode == 0 ){
    		snum = R.string.menu_eq_mode_beauty_exp_str;
    	}
    	else if( eqMode == 2 ){
    		snum = R.string.menu_eq_mode_fast_exp_str;
    	}
    	else{
    		snum = R.string.menu_eq_mode_better_exp_str;
    	}
    	return( snum );
    }
    /**
     * Radio IDs equal the mode numbers, so getCheckedRadioButtonId yields the mode directly; the
     * explanation TextView sits in the same RadioGroup under its button.
     */
    public void makeOneEQmode( RadioGroup layoutBox, int setEqMode ){

		RadioButton rb = new RadioButton(scontext);
		rb.setText( eqModeStr( setEqMode ) );
		rb.setId(setEqMode);
		rb.setChecked( EQmode == setEqMode );
		layoutBox.addView(rb);

		TextView tv = new TextView(scontext);
		tv.setText( eqModeExpStr( setEqMode ) );
		layoutBox.addView(tv);
    }

    /**
     * OK here changes only EQmode and the button label; the outer OK reports the mode later. Mode
     * 0 is left out when unusable, and if no button is checked the group returns -1, which
     * eqModeStr labels as the better mode.
     */
    public void changeEQmode(){

		AlertDialog.Builder dlg = new AlertDialog.Builder( scontext );
        dlg.setIcon( R.drawable.ic_eq2 );
        dlg.setTitle( scontext.getString(R.string.menu_noise_canceler_str) + " " + ( NoiseCanceler ? "On" : "Off" ) );

        ScrollView scroll = new ScrollView(scontext);
        scroll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
        RadioGroup layoutBox = new RadioGroup(scontext);
        layoutBox.setOrientation( LinearLayout.VERTICAL );
        layoutBox.setGravity( Gravity.LEFT );
        layoutBox.setPadding(10, 5, 10, 5 );
        scroll.addView(layoutBox);

        if( selectableEQmodeBeauty( NoiseCanceler ) != EQ_SHARP_MODE_USABLE_NO ){
            makeOneEQmode( layoutBox, 0 );
        }
        for( int i = 1; i < 3; i++ ){
            makeOneEQmode( layoutBox, i );
        }

		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				EQmode = layoutBox.getCheckedRadioButtonId();
				wButton.setText( eqModeStr( EQmode ) );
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

    private CheckBox ncBox = null;

    public eqParamDLg(){
    }
}
