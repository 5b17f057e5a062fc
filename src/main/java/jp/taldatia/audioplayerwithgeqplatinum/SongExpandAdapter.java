/*
 * Feeds a flat list of RowExpand tree nodes to a ListView. Each node is drawn as indentation, a
 * tri-state check box, a title line and an artist/album line. The box state comes from the tree:
 * get3Check folds the checked flags of leaves upward, so a parent shows on, off or a partial
 * colour. Toggling a box pushes the new flag down the whole subtree and invalidates the adapter.
 * When a ListView was supplied through setParentListView, the first visible position is restored
 * afterwards.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongExpandAdapter extends BaseAdapter {
	/**
	 * Results of get3Check: no leaf checked, a mix, or every leaf checked.
	 */
	public static final int CHECK3_ALL_OFF = 0;
	public static final int CHECK3_SAME_ON = 1;
	public static final int CHECK3_ALL_ON = 2;
	private final int VIEW_TYPE_ID = 0;
	private final int VIEW_TYPE_ARTIST = 1;
	private final int VIEW_TYPE_ALBUM = 2;
	private final int VIEW_TYPE_TITLE = 3;
	private ListView listview = null;
	private Context ctx;
	private ArrayList<RowExpand> coll;
	/**
	 * Starts as VIEW_TYPE_ID and is not reassigned in this class, so getView always goes through
	 * getViewID.
	 */
	private int viewType = VIEW_TYPE_ID;

	
	public ListView getParentListView(){ return listview; }
	public void setParentListView(ListView lv){ listview = lv; }
	

	public SongExpandAdapter(Context context, ArrayList<RowExpand> list, int displayWidth){
		ctx = context;
		coll = list;
	}
	@Override
	public int getCount(){
		return coll.size();
	}
	@Override
	public RowExpand getItem(int position){
		return (position >= 0 && position < coll.size()) ? coll.get(position) : null;
	}
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = null;
		switch(viewType){
			case VIEW_TYPE_ID:		v = getViewID(position, convertView, parent);		break;
		}
		return v;
	}
	
	public View getViewID(int position, View convertView, ViewGroup parent){
		int TextColor, ArtistColor, AlbumColor;
		TextColor = Color.WHITE;
		ArtistColor = Color.rgb(0, 128, 128);
		AlbumColor = Color.rgb(0,172, 0);
		
		RowExpand rw = coll.get(position);
		

		// Fixed to true, so the inner layout stays visible and both lines wrap their content.
		boolean expand = true;
		LinearLayout top= new LinearLayout(ctx);
		top.setOrientation(LinearLayout.HORIZONTAL);
		// Adds one four-space spacer per level, so a node at level 2 gets two spacers before its
		// box.
		setSpace(top, rw.getLevel());
		
		// CheckBox 追加
		set3CheckBox(top, rw);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);

		if(! expand){
			layout.setVisibility(View.INVISIBLE);
		}

		top.addView(layout);
		
		LinearLayout line1 = new LinearLayout(ctx);
		line1.setOrientation(LinearLayout.HORIZONTAL);
		line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, expand ? LinearLayout.LayoutParams.WRAP_CONTENT : 0));
		line1.setPadding(5, 0, 3, 0);
		layout.addView(line1);
		setText(line1, rw.getTitle(), 14, TextColor, true);

		
		LinearLayout line2 = new LinearLayout(ctx);
		line2.setOrientation(LinearLayout.HORIZONTAL);
		line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, expand ? LinearLayout.LayoutParams.WRAP_CONTENT : 0));
		line2.setPadding(5, 0, 2, 0);
		layout.addView(line2);
		setText(line2, rw.getArtist(), 12, ArtistColor, false);
		setText(line2, "   ", 12, Color.BLUE, false);
		setText(line2, rw.getAlbum(), 12, AlbumColor, false);
		return top;
	}
	
	
	private void set3CheckBox(LinearLayout parent, RowExpand rw){
		int check3 = get3Check(rw);
		Check3Box ncBox = new Check3Box(ctx);
		ncBox.setLink(rw);
		// State is applied before the listener is attached, so building the view does not trigger
		// the subtree cascade.
		ncBox.setChecked(check3 != CHECK3_ALL_OFF ? true : false);
		// A partial subtree keeps the box checked but paints it orange to tell it apart from
		// all-on.
		if(check3 == CHECK3_SAME_ON)
			ncBox.setBackgroundColor(Color.rgb(192, 128, 64));
		 ncBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        Check3Box cb = (Check3Box) buttonView;
			        RowExpand rw = cb.getLink();
					set3CheckedChildren(rw, isChecked);
					// The first visible position is captured before invalidation and reapplied
					// after it, so the same row stays at the top.
					int n;
					if(listview != null)
						n = listview.getFirstVisiblePosition();
					else
						n = 0;
			        SongExpandAdapter.this.notifyDataSetInvalidated();
			        if(listview != null)
			        	listview.setSelectionFromTop(n, 0);
		        }
		 });
		 parent.addView(ncBox);
	}
	/**
	 * Sets the flag on the node and, recursively, on every descendant, so the parent's derived
	 * state matches afterwards.
	 */
	private void set3CheckedChildren(RowExpand rw, boolean isChecked){
		ArrayList<RowExpand> children = rw.getChildren();
		rw.setChecked(isChecked);
		int n = (children != null ? children.size() : 0);
       for(int i = 0; i < n; i ++){
           	RowExpand r = children.get(i);
           	set3CheckedChildren(r, isChecked);
    	}
	}
	/**
	 * Leaves report their own flag; inner nodes combine their children's states. Children ALL_ON
	 * and ALL_OFF give cnt3 1, cnt1 1, total 2, hence CHECK3_SAME_ON. Any child that is itself
	 * SAME_ON forces SAME_ON. Null children are not counted, so a node whose entries are all null
	 * returns CHECK3_ALL_ON.
	 */
	public int get3Check(RowExpand rw){
		ArrayList<RowExpand> children = rw.getChildren();
		int childrenCnt = (children != null ? children.size() : 0);
       if(childrenCnt > 0){
    	   int	cnt1 = 0,
    	   		cnt2 = 0,
    	   		cnt3 = 0;
    	   int i;
    	   for(i = 0; i < childrenCnt; i ++){
        		RowExpand r = children.get(i);
           		if(r != null)
           			switch(get3Check(r)){
	           			case CHECK3_ALL_OFF:	cnt1 ++;	break;
	           			case CHECK3_SAME_ON:	cnt2 ++;	break;
	           			case CHECK3_ALL_ON:		cnt3 ++;	break;
           			}
           }
    	   i = cnt1 + cnt2 + cnt3;
    	   if(cnt3 == i) return CHECK3_ALL_ON;
    	   else if(cnt1 == i) return CHECK3_ALL_OFF;
    	   else return CHECK3_SAME_ON;
       }
       else	return (rw.getChecked() ? CHECK3_ALL_ON : CHECK3_ALL_OFF);
	}
	
	
	
	
	
	
	
	private void setText(LinearLayout parent, String str, float txtSize, int color, boolean bold){
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if(bold) txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parent.addView(txv, param);
	}
	private void setSpace(LinearLayout parent, int level){
		for(int i = 0; i < level; i ++)
			setText(parent, "    ", 12, Color.BLUE, false);
	}
	/**
	 * Check box that carries its RowExpand, so the shared listener can find the node it toggles.
	 */
	private class Check3Box extends CheckBox {
		public RowExpand srw = null;
		Check3Box(Context cont){
			super(cont);
		}
		public void setLink(RowExpand rw){
			srw = rw;
		}
		public RowExpand getLink(){
			return srw;
		}
	}
}
