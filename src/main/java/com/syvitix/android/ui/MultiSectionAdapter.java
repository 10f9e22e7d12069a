/*
 * Flattens several sections into the single position range a ListView expects. getCount adds each
 * section's rows plus one for a visible header. Every per-position call goes through locate to
 * turn a position back into section and row, then either calls the subclass or builds the header
 * TextView itself. Headers are view type 1 and rows type 0, so a recycled convertView always
 * matches its kind.
 */
package com.syvitix.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.android.Connector;

/**
 * List adapter made of sections. Each section is an optional title row followed by its rows;
 * title rows are built here, are not clickable and are never passed to a row's getView.
 */
public abstract class MultiSectionAdapter extends BaseAdapter {
	public abstract int getSectionCount();
	public abstract int getItemCount(int section);
	public abstract String getSectionTitle(int section);
	public abstract boolean isSectionHeaderVisible(int section);
	public abstract long getItemId(int section, int row);
	public abstract View getView(int section, int row, View convertView);

	public int getCount(){
		int n=0;
		for(int i=0;i<getSectionCount();i++)
			n+=getItemCount(i)+(isSectionHeaderVisible(i) ? 1 : 0);
		return n;
	}

	/**
	 * Maps a list position to {section, row}; row -1 is the section's title.
	 */
	private int[] locate(int pos){
		// Walks sections in order, removing each header and its rows from pos. With headers on and
		// sections of 2 and 3 rows, position 4 passes header 0 (pos 3), both rows of section 0
		// (pos 1) and header 1 (pos 0), landing on row 0 of section 1. Past the end it returns
		// null.
		for(int i=0;i<getSectionCount();i++){
			if(isSectionHeaderVisible(i)){
				if(pos==0)
					return new int[]{i, -1};
				pos--;
			}
			if(pos<getItemCount(i))
				return new int[]{i, pos};
			pos-=getItemCount(i);
		}
		return null;
	}

	public Object getItem(int pos){
		return null;
	}

	public long getItemId(int pos){
		int[] p=locate(pos);
		// Header rows report id 0.
		return p[1]<0 ? 0 : getItemId(p[0], p[1]);
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}

	@Override
	public int getItemViewType(int pos){
		return locate(pos)[1]<0 ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	@Override
	public boolean isEnabled(int pos){
		return locate(pos)[1]>=0;
	}

	public View getView(int pos, View convertView, ViewGroup parent){
		int[] p=locate(pos);
		if(p[1]>=0)
			return getView(p[0], p[1], convertView);
		// Only a header's convertView reaches this point because of the view types, so the cast
		// holds; a new TextView is styled once and reused from then on.
		TextView title=(TextView)convertView;
		if(title==null){
			title=new TextView(parent.getContext());
			title.setBackgroundColor(0xffeeeeee);
			title.setTextColor(0xff555555);
			title.setShadowLayer(0.00000001f, 0, 1, 0xffffffff);
			int pad=Connector.scale(7);
			title.setPadding(pad, pad, pad, pad);
		}
		title.setText(getSectionTitle(p[0]));
		return title;
	}
}
