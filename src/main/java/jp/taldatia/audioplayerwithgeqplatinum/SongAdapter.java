/*
 * Feeds a list of Row objects to a ListView and builds a fresh two-line view for every position:
 * title and duration on top, artist and album below. Reading the getters here triggers each Row's
 * lazy MediaStore query, so the first display of a row costs one query. A background value of 0
 * picks dark text on a grey backdrop; any other value picks light text and leaves the backdrop
 * unset.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {
	private int row2Width = 40;
	private int BackgroundColor = 0;
	private int DisplayWidth;
	private Context ctx;
	private ArrayList<Row> coll;

	public SongAdapter(Context context, ArrayList<Row> list, int displayWidth, int backgroundColor){
		ctx = context;
		coll = list;
		// Keeps 10 px of margin. With displayWidth 480, the title column gets 470 - 40 - 5 = 425
		// px and the duration column gets row2Width, 40 px.
		DisplayWidth = displayWidth - 10;
		BackgroundColor = backgroundColor;
	}
	@Override
	public int getCount(){
		return coll.size();
	}
	@Override
	public Row getItem(int position){
		return (position >= 0 && position < coll.size()) ? coll.get(position) : null;
	}
	@Override
	public long getItemId(int position){
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		int TextColor, ArtistColor, AlbumColor, DuraColor;
		int bgColor;
		if(BackgroundColor == 0){
			TextColor = Color.BLACK;
			ArtistColor = Color.BLUE;
			AlbumColor = Color.rgb(0,172, 0);
			DuraColor = Color.BLACK;
			bgColor = Color.argb(255,120,120,120);
		}
		else{
			TextColor = Color.WHITE;
			ArtistColor = Color.rgb(0, 128, 128);
			AlbumColor = Color.rgb(0,172, 0);
			DuraColor = Color.GRAY;
			bgColor = Color.argb(255,0,0,0);
		}
		
		Row rw = coll.get(position);
		

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		if(BackgroundColor == 0) layout.setBackgroundColor(bgColor);

		LinearLayout row1 = new LinearLayout(ctx);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		row1.setPadding(5, 0, 3, 0);
		layout.addView(row1);

		LinearLayout line1 = new LinearLayout(ctx);
		line1.setOrientation(LinearLayout.HORIZONTAL);
		line1.setLayoutParams(new LinearLayout.LayoutParams(DisplayWidth - row2Width - 5, LinearLayout.LayoutParams.WRAP_CONTENT));
		line1.setPadding(0, 0, 0, 0);
		row1.addView(line1);
		setText(line1, rw.getTitle(), 14, TextColor, true);

		LinearLayout line3 = new LinearLayout(ctx);
		line3.setOrientation(LinearLayout.HORIZONTAL);
		line3.setLayoutParams(new LinearLayout.LayoutParams(row2Width, LinearLayout.LayoutParams.WRAP_CONTENT));
		line3.setPadding(0, 0, 0, 0);
		// Right-aligns the duration so the padded clock strings line up at the edge.
		line3.setGravity(Gravity.RIGHT);
		row1.addView(line3);
		setText(line3, rw.getDuration(), 12, DuraColor, false);

		LinearLayout line2 = new LinearLayout(ctx);
		line2.setOrientation(LinearLayout.HORIZONTAL);
		line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line2.setPadding(5, 0, 2, 0);
		layout.addView(line2);
		setText(line2, rw.getArtist(), 12, ArtistColor, false);
		// Three spaces separate artist and album on the same horizontal line.
		setText(line2, "   ", 12, Color.BLUE, false);
		setText(line2, rw.getAlbum(), 12, AlbumColor, false);

		return layout;
	}
	/**
	 * Appends a wrap-content TextView; the size is in scaled pixels, and bold uses sans-serif
	 * bold.
	 */
	private void setText(LinearLayout parent, String str, float txtSize, int color, boolean bold){
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if(bold) txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parent.addView(txv, param);
	}
	/**
	 * Affects only views built afterwards; nothing here asks the list to redraw.
	 */
	public void setBackgroundColor(int backgroundColor){
		BackgroundColor = backgroundColor;
	}
}
