/*
 * Fixed-size touchable label box. The constructor sets its layout size and text baseline. onDraw
 * paints a rounded dark fill, then a background bitmap inset by three pixels, then the text. A
 * press passes the view's id to the playerCommand given at construction, and setText swaps the
 * text and repaints.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class EQmodeView extends SurfaceView {
	private int TEXT_AREA_OFFSET = 3;
	private int TEXT_SIZE = 14;
	private Paint mPaint = new Paint();
	private int X1 = 0 ;
	private int Y1 = 0 ;
	private String Str = null;
	private playerCommand Command = null;
	
	public EQmodeView(Context context, int width, int height, String str, playerCommand pcmd) {
		super(context);
		X1 = TEXT_AREA_OFFSET + 5;
		// Centres a 14-pixel line in the inset area: for height 34 the baseline is
		// (34-6-14)/2+14+2 = 23, and X1 is 8.
		Y1 = (height - TEXT_AREA_OFFSET * 2 - TEXT_SIZE) / 2 + TEXT_SIZE + 2;
		Str = str;
		Command = pcmd;
		
		this.setBackgroundColor( Color.argb(255, 90, 90, 90) ) ;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
		setLayoutParams(llp);
	}
	
	public void setText(String str){
		Str = str;
		invalidate();
	}
	
	/**
	 * Only ACTION_DOWN runs the command; returning true consumes the gesture, so its later events
	 * keep arriving here.
	 */
	public boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()){
	    	case MotionEvent.ACTION_DOWN:
	    		Command.exec(this.getId());
	    		break;
		}
		invalidate();
		return true;
	}
	
	public void onDraw(Canvas canvas){
		Paint paint = mPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor( Color.argb(255, 64,64,64) ) ;
		RectF rf = new RectF(0, 0, getWidth(), getHeight()); 
		canvas.drawRoundRect(rf, 5, 5, paint);
		Rect src = new Rect();
		Rect dst = new Rect();
		dst.left = TEXT_AREA_OFFSET;
		dst.top  = TEXT_AREA_OFFSET;
		dst.right = getWidth() - dst.left;
		dst.bottom = getHeight() - dst.top;
		src.left = 0;
		src.top = 0;
		// The source rectangle is the bitmap's top-left corner at the destination's size, so the
		// image is cropped, not scaled.
		src.right = dst.right - dst.left;
		src.bottom = dst.bottom - dst.top;
		// The bitmap is decoded on every draw and recycled right after, so none is held between
		// draws.
		Bitmap img = BitmapFactory.decodeResource(this.getResources(), R.drawable.eq_preset_back);
		canvas.drawBitmap(img, src, dst, null);
		img.recycle();
		if(Str != null){
			paint.setColor(Color.rgb(0xff, 0xff, 0xff));
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			paint.setTextSize(18);
			canvas.drawText(Str,X1,Y1,paint) ;
		}
	}
}
