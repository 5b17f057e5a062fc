/*
 * Draws one vertical slider of a graphic equalizer on a SurfaceView, or a "+ / 0 / -" scale column
 * when its view id is 0 or less. The value stays between BarMin and BarMax and is shown as a knob
 * on a groove with tick marks and a frequency label. In direct mode on the parent GEQView, touches
 * move the knob through calcPos and report the change on release. Otherwise a press sends the
 * bar's id to the parent as a command. Focus changes take a snapshot of the value, so a cancelled
 * touch can restore it.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class GEQvbarView extends SurfaceView {

	private Paint	mPaint = new Paint();

	
	// drawing area
	private int		w = 0;
	private int		h = 0;

	/**
	 * The parent decides the mode (getDirectOn) and which bar has the focus frame, and it receives
	 * change notices and pressed-bar commands.
	 */
	private GEQView Parent;
	private String	HZ;
	private double	BarMin;
	private double	BarMax;
	private double	BarPos;
	/**
	 * Set on every focus change. A cancel restores it, and a touch that leaves the value equal to
	 * it returns early without redrawing.
	 */
	private double	oldBarPos;
	private boolean	enable;
	private boolean	selected;
	
	public boolean getSelected(){ return selected;}
	public void setSelected(boolean sel){ selected = sel; invalidate();}
	public double getValue(){ return BarPos;}
	/**
	 * Clamps to the range; with -12..12, setValue(15) stores 12.
	 */
	public void setValue(double barPos){
		if (barPos < BarMin)
			barPos = BarMin;
		else if (barPos > BarMax)
			barPos = BarMax;
		BarPos = barPos;
		invalidate();}
	
	
	public GEQvbarView(Context context, GEQView parent, int id, double barMin, double barMax, double barPos, String hz) {
		super(context);

		Parent = parent;
		HZ = hz;
		BarMin = barMin;
		BarMax = barMax;
		BarPos = barPos;
		enable = true;
		selected = false;
		setId(id);

		// A disabled bar gets no touch or focus, and its knob is drawn in the valley colour.
		setEnableFlags(enable);
	}

	public void setEnableFlags(boolean enableFlag){
		enable = enableFlag;
		this.setEnabled(enable);
		this.setClickable(enable);
		this.setFocusable(enable);
		this.setFocusableInTouchMode(enable);
		invalidate();
	}

	public void drawing() {
		invalidate();
	}

	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		selected = gainFocus;
		oldBarPos = BarPos;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Requesting focus runs onFocusChanged, which takes the snapshot before this touch changes
		// BarPos.
		if (! selected) this.requestFocus();
		if (Parent.getDirectOn()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_MOVE :
				if (this.getId() > 0) {
					BarPos = calcPos(this.getId(), event.getX(), event.getY());
					// Only ACTION_UP with a changed value tells the parent, so a drag reports
					// once, on release.
					if (BarPos != oldBarPos) {
						if (event.getAction() == MotionEvent.ACTION_UP) Parent.geqBarsSetChanged(true);
					} else return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_OUTSIDE :
				BarPos = oldBarPos;
				break;
			}
		}
		else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// In command mode only a press acts; every other action is consumed without a
				// redraw.
				Parent.execPushedCmd(getId());
				break;
			default :
				return true;
			}
		}
		invalidate();
		return true;
	}

	/**
	 * Maps a touch Y to a value on the same groove geometry onDraw uses (top 3, bottom h-19). For
	 * example, h=100, range -12..12, iy=42 gives 24*(81-42)/78-12 = 0.
	 */
	public double calcPos(int id, float ix, float iy) {
		double oPos = 0;
		if (id > 0) {
			int y1 = 0;
			// h is assigned only in onDraw, so it is 0 until the first draw.
			int y2 = h - 1;
			y1 = y1 + 3;
			y2 = y2 - 18;
			// The int cast truncates toward zero, so values are whole steps.
			oPos = (int)((BarMax - BarMin) * (y2 - iy) / (y2 - y1) + BarMin);
			if (oPos > BarMax) oPos = BarMax;
			else if (oPos < BarMin) oPos = BarMin;
		}
		return oPos;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		
		w = this.getWidth();
		h = this.getHeight();

		int x1 = 0;
		int y1 = 0;
		int x2 = w - 1;
		int y2 = h - 1;

		Rect r = new Rect();

		// colors
		int shadowc = Color.argb(255, 32, 32, 32);
		int lightc = Color.argb(255, 128, 128, 128);
		int valleyc = Color.argb(255, 92, 92, 92);
		int enablec = Color.argb(255, 192, 192, 192);
		int unenablec = valleyc;
		int selectedc = Color.argb(164, 255, 128, 64);
		int inputc;

		if (selected)
			inputc = selectedc;
		else if (enable)
			inputc = enablec;
		else
			inputc = unenablec;

		// bottom shadow line
		paint.setColor(shadowc);
		canvas.drawLine(x1, y2, x2 + 1, y2, paint);

		y2 = y2 - 18;

		if (this.getId() > 0) {
			// groove outline
			y1 = y1 + 2;
			paint.setColor(lightc);
			x1 = x1 + 8;
			x2 = x1 + 3;
			canvas.drawLine(x1, y1, x1, y2, paint);
			canvas.drawLine(x1, y2, x2, y2, paint);
			canvas.drawLine(x2, y2, x2, y1, paint);
			canvas.drawLine(x2, y1, x1, y1, paint);

			// groove fill
			x1 = x1 + 1;
			y1 = y1 + 1;

			paint.setColor(valleyc);
			r.set(x1, y1, x2, y2);
			canvas.drawRect(r, paint);

			// scale ticks
			int x3 = x2 + 5;
			int x4 = x3 + 5;

			paint.setColor(lightc);
			// For a span of 24: 12 intervals, 13 ticks, and the longer middle tick at i=6. The
			// tick spacing always divides by 12.
			int kugiri = (int)(BarMax - BarMin) / 2;
			int cnt = kugiri + 1;
			int naka = kugiri / 2;

			for (int i = 0; i < cnt; i++) {
				int y3 = (y2 - y1) * i / 12 + 3;
				canvas.drawLine(x3, y3, ((i != naka) ? x4 : x4 + 5), y3, paint);
			}

			// frequency label
			paint.setColor(lightc);
			canvas.drawText(HZ, x3 - 15, y2 + 14, paint);

			// current value knob
			int allKugiri = (int)(BarMax - BarMin);
			// Converts the value to a Y on the groove; with h=100, range -12..12 and value 0,
			// curPos=12 and y3 = 81-78*12/24 = 42, the inverse of calcPos.
			int curPos = (int)((BarPos - BarMin) / (BarMax - BarMin) * allKugiri);
			int y3 = y2 - (y2 - y1) * curPos / allKugiri;
			x1 = x3 - 14;
			y1 = y3 - 2;
			x2 = x4 - 2;
			y2 = y3 + 2;
			paint.setColor(inputc);
			r.set(x1, y1, x2, y2);
			canvas.drawRect(r, paint);
			
			// focus frame
			if (! Parent.getDirectOn()) {
				if (Parent.getFocusBarID() == this.getId()) {
					x1 = 1;
					y1 = 1;
					x2 = w - 2;
					y2 = h - 2;
					paint.setColor(selectedc);
					canvas.drawLine(x1, y1, x1, y2, paint);
					canvas.drawLine(x1, y2, x2, y2, paint);
					canvas.drawLine(x2, y2, x2, y1, paint);
					canvas.drawLine(x2, y1, x1, y1, paint);
				}
			}
			
		}
		else {
			// scale labels
			paint.setColor(lightc);
			// The label column marks the top, middle and bottom of the same groove height.
			y1 = y1 + 3;
			int y3 = (y2 - y1) / 2 + 3;
			canvas.drawText("+", x2 - 10, y1 + 9, paint);
			canvas.drawText("0", x2 - 10, y3 + 5, paint);
			canvas.drawText("-", x2 - 10, y2 - 1, paint);
		}
		
	}
	
}
