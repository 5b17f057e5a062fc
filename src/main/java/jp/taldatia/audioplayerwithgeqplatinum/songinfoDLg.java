/*
 * Builds two Android settings dialogs for the song-info text: one sets text sizes, the other sets
 * text and shadow colors plus a maximum transparency, and a nested RGB picker opens from the color
 * dialog. Each row is built by a helper that seeds a slot in the shared SizeNow array with the
 * current setting. The helper then wires a SeekBar or a ColorButton to update that slot and its
 * label as the control moves. Nothing reaches envWithGEQ until OK: the OK handler copies the slots
 * into it, saves, and asks the songInfoChange callback to redraw. Cancel and dismissal just drop
 * the slots, which are refilled whenever a dialog is built again.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class songinfoDLg {

	/**
	 * Set by each songinfoCommand* call; changeColor later reuses Scontext for its nested dialog,
	 * so one of those calls must have run first.
	 */
	private envWithGEQ EnvGEQ;
	private Context Scontext;
	private songInfoChange SiChange;
	
	/**
	 * Slot indices into SizeNow, SizeDef and SizeTxt. The size slots 0–2 and the color slots 0–2
	 * share indices, which works because each top-level dialog fills its own slots before use.
	 * Slots 3–5 hold the three channels of the nested RGB picker.
	 */
	private final int sizeNumTitle = 0;
	private final int sizeNumArtist = 1;
	private final int sizeNumAlbum = 2;
	private final int colorDraw = 0;
	private final int colorShadow = 1;
	private final int colorTransparent = 2;
	private final int colorR = 3; 
	private final int colorG = 4; 
	private final int colorB = 5; 
	
	/**
	 * Per-slot state: SizeNow is the working value edited by the controls and read by the OK
	 * handlers. SizeDef is the default, a full ARGB color for color rows and a plain number
	 * otherwise. SizeTxt is the label that echoes SizeNow.
	 */
	private TextView[] SizeTxt = new TextView[6];
	private int[] SizeNow = new int[6];
	private int[] SizeDef = new int[6];

	
	public songinfoDLg(){
	}
	
	/**
	 * Opens the color dialog with two color rows and one transparency slider. The context and
	 * callbacks are kept in fields because changeColor and the OK handler need them after this
	 * method returns.
	 */
	public void songinfoCommandColor(Context context, envWithGEQ envGEQ, songInfoChange siChange) {
		
		Scontext = context;
		EnvGEQ = envGEQ;
		SiChange = siChange;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setIcon(R.drawable.ic_menu_view2);
        dlg.setTitle(context.getString(R.string.menu_songinfo_str) + " " + context.getString(R.string.menu_songinfo_color_str));

        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        LinearLayout layoutBox = new LinearLayout(context);
        layoutBox.setOrientation(LinearLayout.VERTICAL );
        layoutBox.setGravity(Gravity.LEFT);
        layoutBox.setPadding(10, 5, 10, 5);
        scroll.addView(layoutBox);
        
        // The default color's RGB appears in the row label, and its alpha is kept in SizeDef for
        // changeColor to reuse.
        songOneColor(context, layoutBox, colorDraw, EnvGEQ.getCurTitleColor(), Color.argb(164, 255,0,0), R.string.menu_text_color_str);
        songOneColor(context, layoutBox, colorShadow, EnvGEQ.getCurShadowColor(), Color.argb(192, 0,0,255), R.string.menu_text_shadow_color_str);
        // Transparency reuses the numeric slider row, with range 0–255 and default 184 shown in
        // its label, stored in slot 2.
        songOneSize(context, layoutBox, colorTransparent, EnvGEQ.getMaxCurTransparent(), 184, R.string.menu_max_transparent_str, 0, 255);
        
        dlg.setView(scroll);
        
        /* OKボタンの設定 ****************************************************/
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton){
        		// The slots hold whatever the rows and the nested picker last wrote; this handler
        		// is the only place the color dialog changes settings.
        		EnvGEQ.setCurTitleColor(SizeNow[colorDraw]);
        		EnvGEQ.setCurShadowColor(SizeNow[colorShadow]);
        		EnvGEQ.setMaxCurTransparent(SizeNow[colorTransparent]);

        		EnvGEQ.saveParameters();
        		SiChange.changeTextColor();
        	}
        });
        
        /* NGボタンの設定 ****************************************************/
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
        
        /* CancelListenerの設定 **********************************************/
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
        
        dlg.show();
	}

	/**
	 * Opens the text-size dialog with three slider rows for title, artist and album, each limited
	 * to 10–30; the defaults 30, 18 and 18 appear only in the labels.
	 */
	public void songinfoCommandSize(Context context, envWithGEQ envGEQ, songInfoChange siChange) {

		Scontext = context;
		EnvGEQ = envGEQ;
		SiChange = siChange;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setIcon(R.drawable.ic_menu_view2);
        dlg.setTitle(context.getString(R.string.menu_songinfo_str) + " " + context.getString(R.string.menu_songinfo_size_str));
        
        
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        LinearLayout layoutBox = new LinearLayout(context);
        layoutBox.setOrientation(LinearLayout.VERTICAL );
        layoutBox.setGravity(Gravity.LEFT);
        layoutBox.setPadding(10, 5, 10, 5);
        scroll.addView(layoutBox);
        
        songOneSize(context, layoutBox, sizeNumTitle, EnvGEQ.getTitleTxtSize(), 30, R.string.menu_title_size_str, 10, 30);
        songOneSize(context, layoutBox, sizeNumArtist, EnvGEQ.getArtistTxtSize(), 18, R.string.menu_artist_size_str, 10, 30);
        songOneSize(context, layoutBox, sizeNumAlbum, EnvGEQ.getAlbumTxtSize(), 18, R.string.menu_album_size_str, 10, 30);

        dlg.setView(scroll);
        
        /* OKボタンの設定 ****************************************************/
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton){
        		// Copies the three working sizes into envWithGEQ, saves them and triggers the
        		// text-size redraw, while Cancel leaves the settings as they were.
        		EnvGEQ.setTitleTxtSize(SizeNow[sizeNumTitle]);
        		EnvGEQ.setArtistTxtSize(SizeNow[sizeNumArtist]);
        		EnvGEQ.setAlbumTxtSize(SizeNow[sizeNumAlbum]);
        		EnvGEQ.saveParameters();
        		SiChange.changeTextSize();
        	}
        });
        
        /* NGボタンの設定 ****************************************************/
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
        
        /* CancelListenerの設定 **********************************************/
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
        
        dlg.show();

	}
	   /**
	    * Adds one labelled slider row for an integer in minsize..maxsize bound to slot inum. The
	    * SeekBar counts from 0, so values are shifted by minsize. Example: a title size of 18 with
	    * range 10–30 gives max 20 and progress 8, and moving the bar to 15 stores 25.
	    */
	   private void songOneSize(Context context, LinearLayout layoutBox,
				final int inum, int ssize, int defsize, int tagStrNum, final int minsize, final int maxsize){
		   LinearLayout txtBox = new LinearLayout(context);
	        txtBox.setOrientation(LinearLayout.HORIZONTAL );
	        txtBox.setGravity(Gravity.LEFT);
	        txtBox.setPadding(5, 0, 5, 0);
	        layoutBox.addView(txtBox);

		   TextView titleTxt = new TextView(context);
		   titleTxt.setText(context.getString(tagStrNum) +  " (def:" + Integer.toString(defsize) + "): ");
		   txtBox.addView(titleTxt);
		   
		   // The slot starts at the current setting, so pressing OK without touching this row
		   // keeps that setting unchanged.
		   SizeNow[inum] = ssize;
		   SizeDef[inum] = defsize;
		   SizeTxt[inum] = new TextView(context);
	   		SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
		   txtBox.addView(SizeTxt[inum]);
	   	
		   SeekBar wBar = new SeekBar(context);
		   wBar.setMax(maxsize - minsize);
		   // SeekBar clamps progress to 0..max, so a starting value outside the range moves the
		   // thumb to an end while SizeNow keeps the unclamped value until the bar is moved.
		   wBar.setProgress(SizeNow[inum] - minsize);
		   
		   // All three callbacks recompute the slot from the bar position, so the slot and label
		   // follow the thumb during a drag as well as at its end.
		   wBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					SizeNow[inum] = seekBar.getProgress() + minsize;
					SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					SizeNow[inum] = seekBar.getProgress() + minsize;
					SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					SizeNow[inum] = minsize + progress;
					SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				}
			});
		   
			layoutBox.addView(wBar);
			
		}
   /**
    * Adds a color row made of a label with the default RGB, a label with the current RGB, and a
    * ColorButton painted with the current color that opens the RGB picker. Only RGB is displayed,
    * but the full value including alpha stays in the slot.
    */
   private void songOneColor(final Context context, final LinearLayout layoutBox,
				final int inum, int curcolor, int defcolor, int tagStrNum){
	   
	   LinearLayout txtBox = new LinearLayout(context);
       txtBox.setOrientation(LinearLayout.HORIZONTAL );
       txtBox.setGravity(Gravity.LEFT);
       txtBox.setPadding(5, 0, 5, 0);
       layoutBox.addView(txtBox);

	   int dr,	dg,	db;
	   dr = Color.red(defcolor);
	   dg = Color.green(defcolor);
	   db = Color.blue(defcolor);

	   TextView titleTxt = new TextView(context);
	   titleTxt.setText(context.getString(tagStrNum)
			   +  " (def:" + Integer.toString(dr)
			   + "," + Integer.toString(dg)
			   + "," + Integer.toString(db) + "): ");
	   txtBox.addView(titleTxt);
	   
	   // SizeDef keeps the whole default color because changeColor takes its alpha from there.
	   SizeNow[inum] = curcolor;
	   SizeDef[inum] = defcolor;
	   SizeTxt[inum] = new TextView(context);
	   		int r = Color.red(SizeNow[inum]);
	   		int g = Color.green(SizeNow[inum]);
	   		int b = Color.blue(SizeNow[inum]);
	   SizeTxt[inum].setText(Integer.toString(r)
	   		+ "," + Integer.toString(g)
	   		+ "," + Integer.toString(b));
	   txtBox.addView(SizeTxt[inum]);
   	
	   // The button id carries the slot index, read back in changeColor
	   final ColorButton wButton = new ColorButton(context);
	      wButton.setText(R.string.menu_change_text_color_str);
	      wButton.setId(inum);
	      // Color.rgb makes the swatch opaque, so it shows the color without the stored alpha.
	      wButton.setBackgroundColor(Color.rgb(r, g, b));
	   
	   layoutBox.addView(wButton);
	   
   }

   
  
  /**
   * A Button that opens the RGB picker from its touch handler rather than through a click
   * listener.
   */
  private class ColorButton extends Button{
      public ColorButton(Context context) {
         super(context);
      }
     
      @Override
      public boolean onTouchEvent(MotionEvent event) {
         int action = event.getAction();
        
         // The picker opens on the initial press, before the finger is lifted.
         if ( action == MotionEvent.ACTION_DOWN ){
           changeColor(this);
         }
         else if ( action == MotionEvent.ACTION_MOVE ){
         }
         else if ( action == MotionEvent.ACTION_UP ){
           // 指が離れた時のアクション
         }
         // The event still goes to Button's own handling, but true is returned whatever that
         // reports, so this view keeps receiving the rest of the gesture.
         super.onTouchEvent(event);
         return true;
      }
   }

   
   
   /**
    * Opens an RGB picker for the color row whose slot index is the button's id. Its channel
    * sliders write slots 3–5 and recolor a preview button. OK rebuilds the color into the row's
    * slot and refreshes that row's swatch and label, but envWithGEQ changes only when the outer
    * dialog's OK is pressed.
    */
   public void changeColor(final ColorButton btn){
	   final int inum = btn.getId();
	   final int curcolor = SizeNow[inum];
	   final int defcolor = SizeDef[inum];
	  
	   int r,	g,	b;
   	// Example: a current color of argb(200,10,20,30) starts the Red, Green and Blue sliders at 10,
   	// 20 and 30.
   	r = Color.red(curcolor);
   	g = Color.green(curcolor);
   	b = Color.blue(curcolor);
   	
	   
	   AlertDialog.Builder dlg = new AlertDialog.Builder(Scontext);
       dlg.setIcon(R.drawable.ic_menu_view2);
       dlg.setTitle(Scontext.getString(R.string.menu_songinfo_str) + " " + Scontext.getString(R.string.menu_songinfo_color_str));

       ScrollView scroll = new ScrollView(Scontext);
       scroll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

       LinearLayout layoutBox = new LinearLayout(Scontext);
       layoutBox.setOrientation(LinearLayout.VERTICAL );
       layoutBox.setGravity(Gravity.LEFT);
       layoutBox.setPadding(10, 5, 10, 5);
       scroll.addView(layoutBox);
       
       
       // Preview swatch, repainted by songOneSize2 each time a channel slider moves.
       Button cButton = new Button(Scontext);
      cButton.setEnabled(true);
      cButton.setId(inum);
      cButton.setBackgroundColor(Color.rgb(r, g, b));
      layoutBox.addView(cButton);

       // The labels show the default's channels, for the text-color row 255, 0 and 0 from
       // argb(164,255,0,0).
       songOneSize2(Scontext, layoutBox, colorR, r, Color.red(defcolor), "Red", 0, 255, cButton);
       songOneSize2(Scontext, layoutBox, colorG, g, Color.green(defcolor), "Green", 0, 255, cButton);
       songOneSize2(Scontext, layoutBox, colorB, b, Color.blue(defcolor), "Blue", 0, 255, cButton);

       dlg.setView(scroll);
       
       /* OKボタンの設定 ****************************************************/
       dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
       	@Override
       	public void onClick(DialogInterface dialog, int whichButton){

       		int r,	g,	b;
       		r = SizeNow[colorR]; g = SizeNow[colorG]; b = SizeNow[colorB];
       		// The alpha is taken from the default color, not the current one. With the text-color
       		// default argb(164,255,0,0) and sliders at 10, 20, 30, the slot becomes
       		// argb(164,10,20,30).
       		SizeNow[inum] = Color.argb(Color.alpha(defcolor), r, g, b);
       		// Updates the swatch and RGB label of the row in the outer color dialog so the pending
       		// choice is visible there.
       		btn.setBackgroundColor(Color.rgb(r, g, b));
       		SizeTxt[inum].setText(Integer.toString(r)
       		   		+ "," + Integer.toString(g)
       		   		+ "," + Integer.toString(b));
           }
       });
       
       /* NGボタンの設定 ****************************************************/
       dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
       
       /* CancelListenerの設定 **********************************************/
       dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
       
       dlg.show();
   }




  /**
   * Same slider row as songOneSize but with a literal label and a live preview, where each
   * callback builds an opaque color from slots 3–5 and paints cButton. This relies on all three
   * channel slots being seeded, which changeColor does before any slider can be touched.
   */
  private void songOneSize2(Context context, LinearLayout layoutBox,
			final int inum, int ssize, int defsize, String tagStr, final int minsize, final int maxsize,
			final Button cButton){
	   LinearLayout txtBox = new LinearLayout(context);
       txtBox.setOrientation(LinearLayout.HORIZONTAL );
       txtBox.setGravity(Gravity.LEFT);
       txtBox.setPadding(5, 0, 5, 0);
       layoutBox.addView(txtBox);

	   TextView titleTxt = new TextView(context);
	   titleTxt.setText(tagStr +  " (def:" + Integer.toString(defsize) + "): ");
	   txtBox.addView(titleTxt);
	   
	   SizeNow[inum] = ssize;
	   SizeDef[inum] = defsize;
	   SizeTxt[inum] = new TextView(context);
  		SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
	   txtBox.addView(SizeTxt[inum]);
  	
	   SeekBar wBar = new SeekBar(context);
	   wBar.setMax(maxsize - minsize);
	   wBar.setProgress(SizeNow[inum] - minsize);
	   
	   wBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));

	    		int r,	g,	b;
	        	// Reads all three channel slots, not only this row's, so the preview shows the
	        	// combined color.
	        	r = SizeNow[colorR]; g = SizeNow[colorG]; b = SizeNow[colorB];

	    	   cButton.setBackgroundColor(Color.rgb(r, g, b));
	 
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));

	    		int r,	g,	b;
	        	r = SizeNow[colorR]; g = SizeNow[colorG]; b = SizeNow[colorB];

	    	   cButton.setBackgroundColor(Color.rgb(r, g, b));

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SizeNow[inum] = minsize + progress;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));

	    		int r,	g,	b;
	        	r = SizeNow[colorR]; g = SizeNow[colorG]; b = SizeNow[colorB];

	    	   cButton.setBackgroundColor(Color.rgb(r, g, b));

			}
		});
	   
		layoutBox.addView(wBar);
		
	}


}
