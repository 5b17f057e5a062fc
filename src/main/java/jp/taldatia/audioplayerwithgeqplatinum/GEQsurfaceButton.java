/*
 * Text-only button. The constructor fixes its size, label, baseline point and colour, and onDraw
 * draws the bold label there. A press passes the view's id to the owning GEQView's execPushedCmd,
 * so the creator must call setId first. setStrColor changes the colour and repaints.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class GEQsurfaceButton extends SurfaceView {
	private Paint mPaint = new Paint();
	private int sX = 0;
	private int sY = 0;
	private String Str = null;
	private GEQView Parent = null;
	private int strColor;
	
	public GEQsurfaceButton(Context context, GEQView parent,
			int w, int h, int x, int y, String str, int sColor) {
		super(context);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
		setLayoutParams(llp);
		Parent = parent;
		Str = str;
		sX = x;
		sY = y;
		strColor = sColor;
	}

	public void drawing(){
		invalidate() ;
	}

	/**
	 * Only ACTION_DOWN dispatches; returning true keeps the rest of the gesture coming to this
	 * view.
	 */
	public boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()){
	    	case MotionEvent.ACTION_DOWN:
	    		Parent.execPushedCmd(this.getId());
	    		break;
		}
		invalidate();
		return true;
	}	
	
	public void onDraw(Canvas canvas){
		Paint paint = mPaint ;

		paint.setColor( strColor ) ;
		paint.setTypeface( Typeface.defaultFromStyle(Typeface.BOLD));
		canvas.drawText( Str,sX,sY,paint ) ;		
	}

	public void setStrColor(int color){
		strColor = color;
		invalidate();
	}
}
