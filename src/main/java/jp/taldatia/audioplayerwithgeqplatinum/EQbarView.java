/*
 * Draws a 32-column level meter. setValues samples 32 evenly spaced entries from a window of a
 * long array, quarters them and keeps their magnitude. drawing() requests a repaint, and onDraw
 * stands the columns on the bottom edge of a framed dark box.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

public class EQbarView extends SurfaceView{
	private Paint mPaint = new Paint();
	private int w = 0 ;
	private int h = 0 ;
	private int mValues[] = new int[32] ;

	public EQbarView(Context context) {
		super(context);
		for(int i = 0; i < 32; i++)	mValues[i] = 0;
	}
	
	/**
	 * Entry i comes from vals[offset + i*cnt/32], so cnt=1024 reads every 32nd entry; -9 gives -2
	 * after the divide and int truncation, then 2.
	 */
	public void setValues(long[] vals, long offset, long cnt, long channel){
		for(int i = 0; i < 32; i++){
			int n = (int)(i * cnt/32);
			mValues[i] = (int)(vals[(int)offset + n] / 4.0);
			if(mValues[i] < 0) mValues[i] *= -1;
		}
	}
	
	public void drawing(){
		invalidate() ;
	}
	
	public void onDraw(Canvas canvas){
		int	 x1 = 0;
		int  y1 = 0;
		int  x2 = 0;
		int  y2 = 0;
		Paint paint = mPaint;
		Rect r = new Rect();

		w = this.getWidth();
		h = this.getHeight();
		x1 = 0;
		y1 = 0;
		x2 = w-1;
		y2 = h-1;
		paint.setColor(Color.argb(0xff, 0x80, 0x00, 0x00));
		canvas.drawLine(x1, y1, x1, y2, paint);
		canvas.drawLine(x1, y2, x2, y2, paint);
		canvas.drawLine(x2, y2, x2, y1, paint);
		canvas.drawLine(x2, y1, x1, y1, paint);
		x1 = y1 = 1;
		paint.setColor(Color.argb(0xff, 0x20, 0x20, 0x20));
		r.set(x1, y1, x2, y2);
		canvas.drawRect(r, paint);
		x2--;
		y2--;
		if(mValues != null){
			paint.setColor(Color.argb(0xff, 0x00, 0x80, 0xff));
			x1++;
			for(int i=0; i < 32; i++){
				// Column i spans x from 2+3i to 4+3i, two pixels wide with a one-pixel gap, so the
				// 32 columns need 98 pixels.
				r.set(x1+i*3, y2-mValues[i], x1+i*3+2, y2);
				canvas.drawRect(r, paint);	
			}
		}
	}
}
