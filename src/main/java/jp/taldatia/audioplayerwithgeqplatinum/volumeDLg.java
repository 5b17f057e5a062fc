/*
 * Shows a volume dialog whose sliders take effect immediately: one sets the system music stream
 * volume through AudioManager, and two set the player's left and right gains through
 * IPlayerService. volumeCommand first records the starting stream volume and gains, so Cancel or
 * dismissal can restore them through cancelVolume. OK applies the final slider positions, stores
 * only the left/right gains in envWithGEQ, and saves. The other methods use fields that
 * volumeCommand sets, so it has to run before them.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class volumeDLg {

	
	/**
	 * mgr and Interface are set by volumeCommand. streamVolume, leftVolume and rightVolume hold
	 * the values captured when the dialog opens and are restored by cancelVolume.
	 */
	AudioManager mgr;
	int streamVolume;
	private IPlayerService Interface;
	float leftVolume;
	float rightVolume;
	private envWithGEQ EnvGEQ;
	
	/**
	 * Working gains while the dialog is open; each L/R slider updates one and sends both, so the
	 * other channel stays at its current working value.
	 */
	float wleftVolume;
	float wrightVolume;
	
	/**
	 * Steps on each L/R slider; a gain of 1.0 maps to position 20.
	 */
	final int lrVolumeMax = 20;
	
	public volumeDLg(){

	}

	/**
	 * Truncates rather than rounds: a gain of 0.57 gives (int)11.4 = 11.
	 */
	public int calcFloat2Int(int lrVolumeMax, float fVolume){
		int iVolume;
		iVolume = (int)(lrVolumeMax * fVolume);
		return iVolume;
	}
	/**
	 * Inverse mapping, so position 11 gives 0.55; a gain read from the player can therefore change
	 * slightly after a round trip through the slider.
	 */
	public float calcInt2Float(int lrVolumeMax, int iVolume){
		float fVolume;
		fVolume = (float)iVolume/(float)lrVolumeMax;
		return fVolume;
	}
	
	/**
	 * Any exception from the service call is discarded, so that gain change is simply not applied
	 * and the dialog carries on.
	 */
	public void setLRvolume(float lVolume, float rVolume){
		try {
			Interface.setVolume(lVolume, rVolume);
		} catch (Exception e) {
		}
    }
	
	/**
	 * Restores the values captured by volumeCommand; the flags argument 0 requests no system
	 * volume UI.
	 */
	public void cancelVolume(){
		mgr.setStreamVolume(
                AudioManager.STREAM_MUSIC, streamVolume, 0);
		setLRvolume(leftVolume, rightVolume);
	}
	
	/**
	 * Fills leftVolume and rightVolume from the service, falling back to 1.0 each when the call
	 * throws or returns null; a non-null result is read at indices 0 and 1.
	 */
	public void getCurrentVolume(){
		double subVol[] = null;
		// VolumeLR取得
		leftVolume = 1.0f;
		rightVolume = 1.0f;
		try {
			subVol = Interface.getVolume();
			if( subVol != null ){
				leftVolume = (float)subVol[0];
				rightVolume = (float)subVol[1];
			}
		} catch (Exception e) {;}

	}
	
	/**
	 * Captures the current state, builds the master, left and right sliders, and shows the dialog.
	 * The captured values and the working copies are set before the dialog appears, because every
	 * slider listener changes the live volume.
	 */
	public void volumeCommand(Context context, IPlayerService iInterface, 
			envWithGEQ envGEQ) {
		
		mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		Interface = iInterface;
		EnvGEQ = envGEQ;
		getCurrentVolume();
		
		wleftVolume = leftVolume;
		wrightVolume = rightVolume;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setIcon(R.drawable.ic_volume_big);
        dlg.setTitle(context.getString(R.string.menu_volume_str));


        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        LinearLayout layoutBox = new LinearLayout(context);
        layoutBox.setOrientation(LinearLayout.VERTICAL );
        layoutBox.setGravity(Gravity.LEFT);
        layoutBox.setPadding(10, 5, 10, 5);
        scroll.addView(layoutBox);
        
        TextView masterTxt = new TextView(context);
        	masterTxt.setText(R.string.menu_master_volume_str);
        layoutBox.addView(masterTxt);

        final SeekBar seekBar = new SeekBar(context);
        // The master slider uses the stream's own range, so its position is the stream volume
        // itself with no conversion.
        seekBar.setMax(mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(streamVolume);
        // Each callback writes the stream volume at once, giving a live preview that Cancel
        // undoes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                         @Override
                         public void onStopTrackingTouch(SeekBar seekBar) {
                                 mgr.setStreamVolume(
                                                 AudioManager.STREAM_MUSIC,
                                                 seekBar.getProgress(), 0);
                         }

                         @Override
                         public void onStartTrackingTouch(SeekBar seekBar) {
                                 mgr.setStreamVolume(
                                                 AudioManager.STREAM_MUSIC,
                                                 seekBar.getProgress(), 0);
                         }

                         @Override
                         public void onProgressChanged(SeekBar seekBar,
                                         int progress, boolean fromUser) {
                                 mgr.setStreamVolume(
                                                 AudioManager.STREAM_MUSIC,
                                                 progress, 0);
                         }
         });
        layoutBox.addView(seekBar);
        
        TextView leftTxt = new TextView(context);
    		leftTxt.setText(R.string.menu_left_volume_str);
        layoutBox.addView(leftTxt);

       final SeekBar leftBar = new SeekBar(context);
        leftBar.setMax(lrVolumeMax);
        // Example: a gain of 0.8 places the bar at 16 of 20.
        leftBar.setProgress(calcFloat2Int( lrVolumeMax, leftVolume));
        leftBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                         @Override
                         public void onStopTrackingTouch(SeekBar seekBar) {
                        	 wleftVolume = calcInt2Float( lrVolumeMax, seekBar.getProgress());
                        	 setLRvolume( wleftVolume, wrightVolume);
                        }

                         @Override
                         public void onStartTrackingTouch(SeekBar seekBar) {
                        	 wleftVolume = calcInt2Float( lrVolumeMax, seekBar.getProgress());
                        	 setLRvolume( wleftVolume, wrightVolume);
                         }

                         @Override
                         public void onProgressChanged(SeekBar seekBar,
                                         int progress, boolean fromUser) {
                        	 wleftVolume = calcInt2Float( lrVolumeMax, progress);
                        	 setLRvolume( wleftVolume, wrightVolume);
                         }
         });
        layoutBox.addView(leftBar);
        

        TextView rightTxt = new TextView(context);
		rightTxt.setText(R.string.menu_right_volume_str);
    layoutBox.addView(rightTxt);


       final SeekBar rightBar = new SeekBar(context);
        rightBar.setMax(lrVolumeMax);
        rightBar.setProgress(calcFloat2Int( lrVolumeMax, rightVolume));
        rightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                         @Override
                         public void onStopTrackingTouch(SeekBar seekBar) {
                        	 wrightVolume = calcInt2Float( lrVolumeMax, seekBar.getProgress());
                        	 setLRvolume( wleftVolume, wrightVolume);
                        }

                         @Override
                         public void onStartTrackingTouch(SeekBar seekBar) {
                        	 wrightVolume = calcInt2Float( lrVolumeMax, seekBar.getProgress());
                        	 setLRvolume( wleftVolume, wrightVolume);
                         }

                         @Override
                         public void onProgressChanged(SeekBar seekBar,
                                         int progress, boolean fromUser) {
                            	 wrightVolume = calcInt2Float( lrVolumeMax, progress);
                        	 setLRvolume( wleftVolume, wrightVolume);
                         }
         });
        layoutBox.addView(rightBar);
        
        dlg.setView(scroll);
        
        /* OKボタンの設定 ****************************************************/
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton){
        		// Reapplies the final positions rather than relying on the preview. Only the L/R
        		// gains are stored in envWithGEQ; the stream volume stays a system setting.
        		int volume = seekBar.getProgress();
        		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        		wleftVolume = calcInt2Float( lrVolumeMax, leftBar.getProgress());
        		wrightVolume = calcInt2Float( lrVolumeMax, rightBar.getProgress());
        		setLRvolume( wleftVolume, wrightVolume);
        		EnvGEQ.setVolumeLR( wleftVolume, wrightVolume);
        		EnvGEQ.saveParameters();
        	}
        });
        
        /* NGボタンの設定 ****************************************************/
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The Cancel button and the cancel listener both restore the captured values, so
				// any way of leaving without OK undoes the preview.
				cancelVolume();
			}
		});
        
        /* CancelListenerの設定 **********************************************/
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelVolume();
			}
		});
        
        dlg.show();
        
	}

}
