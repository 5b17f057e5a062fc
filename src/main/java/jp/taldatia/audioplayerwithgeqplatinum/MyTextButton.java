/*
 * Draws a one- or two-line bold text button on a SurfaceView, with an optional rounded border. The
 * size is computed once, from measured text, when it is built. A press highlights it, and a
 * release after the press runs the playerCommand with the view's id. The second line is indented
 * and drawn a fixed 13 px below the first.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class MyTextButton extends SurfaceView {

	/**
	 * This is added to the width and trimmed from the border's right edge, leaving a gap beside
	 * the outline.
	 */
	private final int SPACE_OFFSET = 10;
	private final int LINE2_OFFSET = 10;

	private Paint	mPaint = new Paint();

	private int	Xoffset;
	private int	Y1;
	private int	LineCnt;
	private String Str1;
	private String Str2;
	private int strColor;
	private playerCommand Command;

	/**
	 * The width requested in the layout params, available before layout has measured the view.
	 */
	private int width = 0;
	private boolean	WithBorder = false;
	private boolean	pushed = false;

	public int getViewWidth() {
		return	width;
	}
	
	public MyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor) {
		super(context);
		sMyTextButton(context, command, xoffset, hmax, lineCnt, str1, str2, sColor, false);
	}

	public MyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor, boolean withBorder) {
		super(context);
		sMyTextButton(context, command, xoffset, hmax, lineCnt, str1, str2, sColor, withBorder);
	}

	public void sMyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor, boolean withBorder) {
		int w1 = (int)mPaint.measureText(str1);
		int w2 = 0;
		if (lineCnt > 1) w2 = (int)mPaint.measureText(str2) + LINE2_OFFSET;
		int w = ((w1 > w2) ? w1 : w2) + (xoffset * 2) + SPACE_OFFSET;

		int h1 = (int)(mPaint.descent() - mPaint.ascent());
		int h2 = 0;
		if (lineCnt > 1) h2 = h1 + 1;
		int h = h1 + h2;

		this.setBackgroundColor(Color.argb(255, 90, 90, 90));
		this.setLayoutParams(new LinearLayout.LayoutParams(w, hmax));

		Command = command;
		Xoffset = xoffset;
		LineCnt = lineCnt;
		Str1 = str1;
		// ascent() is negative, so subtracting it moves the baseline down; this centres the text
		// block vertically in hmax.
		Y1 = ((hmax - h) / 2) - (int)mPaint.ascent();
		Str2 = str2;
		strColor = sColor;
		WithBorder = withBorder;
		width = w;
		
	}

	public void setStrColor(int color){
		strColor = color;
		invalidate();
	}
	
	public void drawing() {
		invalidate();
	}

	
	
	
	/**
	 * The command runs only on an UP that follows a DOWN, so a cancel or outside event in between
	 * clears pushed and nothing runs.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			pushed = true;
			break;
		case MotionEvent.ACTION_UP :
			if (pushed) {
				pushed = false;
				Command.exec(this.getId());
			}
			break;
		case MotionEvent.ACTION_CANCEL :
		case MotionEvent.ACTION_OUTSIDE :
			pushed = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		
		if (WithBorder) {
			if (pushed) {
				paint.setColor(Color.rgb(255,128,0));
				paint.setStyle(Paint.Style.FILL);
				// While pushed, an orange fill is drawn under the outline.
				RectF r = new RectF(1, 1, this.getWidth() - SPACE_OFFSET, this.getHeight() - 1);
				canvas.drawRoundRect(r, 3, 3, paint);
			}
			paint.setColor(Color.rgb(60,60,60));
			paint.setStyle(Paint.Style.STROKE);
			RectF r = new RectF(1, 1, this.getWidth() - SPACE_OFFSET, this.getHeight() - 1);
			canvas.drawRoundRect(r, 3, 3, paint);
		}
		// Pushed text turns blue, overriding the colour set by setStrColor.
		paint.setColor(pushed ? Color.rgb(0,128,255) : strColor);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		canvas.drawText(Str1, Xoffset , Y1, paint);
		if (LineCnt > 1) canvas.drawText(Str2, Xoffset + LINE2_OFFSET, Y1 + 13, paint);
	}
	
}
