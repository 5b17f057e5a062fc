/*
 * Builds an equalizer panel as a vertical stack: a border line, a row of vertical bars, two border
 * lines, a button row (Direct toggle, seek bar, Command button) and a bottom border. The bar row
 * begins with an unlabelled spacer, so value i maps to geqBars entry i+1. With Direct off, the
 * seek bar edits the focused bar. Button presses reach execPushedCmd, which also takes bar ids and
 * shares focusBarID and directOn with the seek bar listener.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class GEQView extends LinearLayout {
	private final int BORDER_LINE_HEIGHT = 1;
	private final int BUTTON_AREA_HEIGHT = 34;
	/**
	 * These ids share execPushedCmd's switch and findViewById with the bar ids, so
	 * barIDMin..barIDMax must not include 205, 206 or 207.
	 */
	private final int ID_DIRECT = 205;
	private final int ID_POPUP_MENU = 206;
	private final int ID_BAR = 207;
	private final int STR_COLOR_NORMAL = Color.argb(255, 240, 240, 240);
	private final int STR_COLOR_ON = Color.argb(255, 64, 200, 240);
	
	private Context contx = null;
	
	/**
	 * Index 0 is the spacer with id 0, and indices 1..DivideCnt hold bars barIDMin..barIDMax,
	 * which assumes divideCnt equals barIDMax-barIDMin+1.
	 */
	public List<GEQvbarView> geqBars = new ArrayList<GEQvbarView>();
	private long DivideCnt = 0 ;
	private long[] hzs = null;
	private double minDecibel;
	private double maxDecibel;
	
	private geqBarCommand MenuCmd = null;
	
	private GEQsurfaceButton direct = null;
	private boolean directOn = false;
	private SeekBar barProgress = null;

	private boolean changed = false;
	private int focusBarID;
	private int SbarIDMin = 0;
	private int SbarIDMax = 0;
	
	public GEQView(
			Context context, boolean forOpen, int dspWidth,
			int heightMin, int heightMax, int barIDMin, int barIDMax,
			double MinDecibel, double MaxDecibel,
			long	divideCnt, long[] Hzs, boolean direct, geqBarCommand menuCmd
	){
		super(context);
		// Four one-pixel borders and the 34-pixel button row come out of the open height, so
		// heightMax 300 leaves 262 for the bars, even when the panel starts at heightMin.
		int heightBars = heightMax - BORDER_LINE_HEIGHT * 4 - BUTTON_AREA_HEIGHT;
		contx = context;
		DivideCnt = divideCnt;
		hzs = Hzs;
		minDecibel = MinDecibel;
		maxDecibel = MaxDecibel;
		MenuCmd = menuCmd;
		changed = false;
		directOn = direct;
		focusBarID = barIDMin;
		SbarIDMin = barIDMin;
		SbarIDMax = barIDMax;
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				forOpen ? heightMax : heightMin
		);
		this.setLayoutParams(ll);
		
		// Area(Border) of upper
		LinearLayout areaUpper = new LinearLayout(context);
		areaUpper.setBackgroundColor(Color.rgb(128, 128, 128));
		LinearLayout.LayoutParams upper = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				BORDER_LINE_HEIGHT
		);
		areaUpper.setLayoutParams(upper);
		addView(areaUpper);
		
		// Area for bars of equalizer.
		LinearLayout areaBars = new LinearLayout(context);
		areaBars.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams bars = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				heightBars
		);
		areaBars.setLayoutParams(bars);
		addView(areaBars);
		addGEQbars(areaBars, dspWidth, heightBars, barIDMin, barIDMax);
		geqBarsSetFocusable(forOpen);

		// Area(Border) of downer
		LinearLayout areaDowner1 = new LinearLayout(context);
		areaDowner1.setBackgroundColor(Color.rgb(64, 64, 64));
		LinearLayout.LayoutParams downer1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				BORDER_LINE_HEIGHT
		);
		areaDowner1.setLayoutParams(downer1);
		addView(areaDowner1);

		// Area(Border) of downer
		LinearLayout areaDowner2 = new LinearLayout(context);
		areaDowner2.setBackgroundColor(Color.rgb(128, 128, 128));
		LinearLayout.LayoutParams downer2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				BORDER_LINE_HEIGHT
		);
		areaDowner2.setLayoutParams(downer2);
		addView(areaDowner2);

		// Area for buttoms.
		LinearLayout areaButtons = new LinearLayout(context);
		areaButtons.setOrientation(LinearLayout.HORIZONTAL);
		areaButtons.setPadding(0, 0, 0, 0);
		areaButtons.setBackgroundColor(Color.rgb(90, 90, 90));
		LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				BUTTON_AREA_HEIGHT
		);
		areaButtons.setLayoutParams(buttons);
		addView(areaButtons);
		addGEQbuttons(areaButtons, dspWidth, BUTTON_AREA_HEIGHT,
						Color.rgb(90, 90, 90), barIDMin, barIDMax);
		
		// Area(Border) of just bottom
		LinearLayout areaJbottom = new LinearLayout(context);
		areaJbottom.setBackgroundColor(Color.rgb(64, 64, 64));
		LinearLayout.LayoutParams jbottom = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				BORDER_LINE_HEIGHT
		);
		areaJbottom.setLayoutParams(jbottom);
		addView(areaJbottom);
	}
			
	/**
	 * Runs to DivideCnt inclusive, so the spacer is set as well as each real bar.
	 */
	public void geqBarsSetFocusable(boolean focusable){
		if(geqBars != null){
			for(int i = 0; i <= DivideCnt; i++)
				geqBars.get(i).setEnableFlags(focusable);
		}
	}
	
	/**
	 * vals needs at least DivideCnt entries. The seek bar shows the focused bar as an offset from
	 * minDecibel: for range -12..12, a value of 3 gives progress 15. In Direct mode the seek bar
	 * is hidden and left as it is.
	 */
	public void geqBarsSetValues(double vals[]){
		if(geqBars != null){
			for(int i = 0; i < DivideCnt; i++)
				geqBars.get(i+1).setValue(vals[i]);
			if(directOn != true && barProgress != null){
				barProgress.setProgress((int)(vals[focusBarID-SbarIDMin] - minDecibel));
			}
		}
	}

	public double[] geqBarsGetValues(){
		double[] values = null;
		if(geqBars != null){
			values = new double[(int)DivideCnt];
			for(int i = 0; i < DivideCnt; i++)
				values[i] = geqBars.get(i+1).getValue();
		}
		return values;
	}

	/**
	 * Each call, true or false, also resets the menu command.
	 */
	public void geqBarsSetChanged(boolean flag){
		changed = flag;
		MenuCmd.resetCommand() ;
	}
	
	public boolean geqBarsGetChanged(){
		return changed;
	}

	public void geqBarsExecCommand(){
		MenuCmd.execCommand();
	}
	
	//  Equalizer's Sliding bars  ///////////////////////////////////////////////////////////
	private void addGEQbars(LinearLayout parent, int parentWidth, int parentHeight, 
							int idFirst, int idLast){
		// The spacer gets about half a bar's width: width 485 with 10 bars gives w1 = 480/21 = 22
		// and w2 = (480-22)/10 = 45, using 472 pixels.
		int w1 = (parentWidth - 5) / ((idLast - idFirst + 1) * 2 + 1);
		int w2 = (parentWidth - 5 - w1) / (idLast - idFirst + 1);
		int h  = parentHeight;
		int bgcolor = Color.rgb(64,64,64);
		GEQvbarView sb;
		
		parent.setBackgroundColor(bgcolor);
		sb = new GEQvbarView (contx, this, 0, 0, 0, 0, null);
		sb.setLayoutParams(new LinearLayout.LayoutParams(w1, h));
		sb.setBackgroundColor(bgcolor);
		parent.addView(sb);
		geqBars.add(sb);
		for(int id = idFirst; id <= idLast; id++){
			String str;
			// Labels of 1000 and above show integer thousands, so 2500 becomes 2K.
			if( hzs[id-idFirst] >= 1000)
				str = String.valueOf(hzs[id-idFirst]/1000) + "K";
			else
				str = String.valueOf(hzs[id-idFirst]);
			sb = new GEQvbarView (contx, this, id, minDecibel, maxDecibel, 0, str);
			sb.setLayoutParams(new LinearLayout.LayoutParams(w2, h));
			sb.setBackgroundColor(bgcolor);
			parent.addView(sb);
			geqBars.add(sb);
		}
	}
	
	///////  Button area   ////////////////////////////////////////////////////////////////////
	private void addGEQbuttons(LinearLayout parent, int parentWidth, int parentHeight,
							   int bgcolor, final int barIDMin, final int barIDMax){
		GEQsurfaceButton ssb = null;
		
		direct = new GEQsurfaceButton(contx, this, 48, parentHeight, 6, 22, 
									 "Direct", (directOn ? STR_COLOR_ON : STR_COLOR_NORMAL));
		direct.setId(ID_DIRECT);
		direct.setBackgroundColor(bgcolor);
		parent.addView(direct);		
		
		LinearLayout layoutSeek = new LinearLayout(contx);
		// The seek area takes what remains after the 48-pixel Direct and 78-pixel Command buttons.
		layoutSeek.setLayoutParams(new LinearLayout.LayoutParams(parentWidth - 78 - 48, parentHeight));
		layoutSeek.setOrientation(LinearLayout.VERTICAL);
		layoutSeek.setPadding(5, 3, 5, 3);

		// Progress p stands for minDecibel + p.
		barProgress = makeSeekBar(ID_BAR, 0, (int)(maxDecibel - minDecibel));
		barProgress.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 28));
		barProgress.setVisibility(directOn ? SeekBar.INVISIBLE : SeekBar.VISIBLE);

		
		barProgress.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, 
							int progress, boolean fromTouch) {
						int		n;
						n = barProgress.getProgress();
						// The compound assignment truncates to int, so minDecibel -12.5 with
						// progress 3 gives -9.
						n += minDecibel;
						if(n >= minDecibel && n <= maxDecibel)
						{
							GEQvbarView bar = (GEQvbarView)findViewById(focusBarID);
							// Skipping equal values keeps a setProgress that mirrors a bar, which
							// also fires this callback, from rewriting that bar.
							if(bar != null && n != bar.getValue()){
								bar.setValue(n);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						int		n;
						n = barProgress.getProgress();
						n += minDecibel;
						if(n >= minDecibel && n <= maxDecibel){
							GEQvbarView bar = (GEQvbarView)findViewById(focusBarID);
							if(bar != null && n != bar.getValue()){
								bar.setValue(n);
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int		n;
						n = barProgress.getProgress();
						n += minDecibel;
						if(n >= minDecibel && n <= maxDecibel){
							// Only the end of a drag marks the panel changed, which also resets
							// the menu command.
							GEQvbarView bar = (GEQvbarView)findViewById(focusBarID);
							if(bar != null ){
								bar.setValue(n);
								geqBarsSetChanged(true);
							}
						}
					}
				});
		layoutSeek.addView(barProgress);
		parent.addView(layoutSeek);		

		ssb = new GEQsurfaceButton(contx, this, 78, parentHeight, 6, 22, 
									"Command", STR_COLOR_NORMAL);
		ssb.setId(ID_POPUP_MENU);
		ssb.setBackgroundColor(bgcolor);
		parent.addView(ssb);
	}
	
	private SeekBar makeSeekBar(int id, int curMS, int maxMS){
		SeekBar seekBar = new SeekBar(contx) ;
		seekBar.setId(id) ;
		seekBar.setProgress(curMS) ;
		seekBar.setMax(maxMS) ;
		return seekBar ;
	}
	
	/**
	 * Returns the first real bar whose getSelected is true, or -1 if none is; the spacer is
	 * skipped.
	 */
	public int getSelectedBarID(){
		int id = -1;
		for(int i = 0; i < DivideCnt; i++)
			if(geqBars.get(i+1).getSelected())
			{
				id = geqBars.get(i+1).getId();
				break;
			}
		return id;
	}
	
	public void execPushedCmd(int buttonID){
		switch(buttonID){
		case ID_DIRECT:
			directOn = (directOn ? false : true);
			direct.setStrColor(directOn ? STR_COLOR_ON : STR_COLOR_NORMAL);
			barProgress.setVisibility(directOn ? SeekBar.INVISIBLE : SeekBar.VISIBLE);
			MenuCmd.saveDirectOn(directOn);
			// When Direct has just turned off, a selected bar, if there is one, becomes the focus.
			if(directOn != true)
			{
				int		n = getSelectedBarID();
				if(n >= 0) focusBarID = n;
			}
			GEQvbarView bar;
			bar = (GEQvbarView)findViewById(focusBarID);
			if(bar != null){
				if(directOn != true)
					barProgress.setProgress((int)(bar.getValue() - minDecibel));
				bar.drawing();
			}
			break;
		case ID_POPUP_MENU:
			geqBarsExecCommand();
			break;
		default:
			// Outside Direct mode, a bar id moves the focus: the old bar is redrawn, then the new
			// one, and the seek bar is set to the new bar's value.
			if(buttonID >= SbarIDMin && buttonID <= SbarIDMax && directOn != true){
				bar = (GEQvbarView)findViewById(focusBarID);
				if(bar != null) bar.drawing();
				focusBarID = buttonID;
				bar = (GEQvbarView)findViewById(focusBarID);
				if(bar != null){
					barProgress.setProgress((int)(bar.getValue() - minDecibel));
					bar.drawing();
				}
			}
			break;
		}
	}
	
	public boolean getDirectOn(){ return directOn;}
	public int getFocusBarID(){ return focusBarID;}
	public void setFocusBarID(int fBarID){ focusBarID =  fBarID;}
}
