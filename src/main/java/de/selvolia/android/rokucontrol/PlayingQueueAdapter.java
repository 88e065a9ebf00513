/*
 * Backs PlayingQueue's list with a list of titles and draws each one as a row holding a title and
 * an icon that is visible only on the checked row. setTitles swaps the whole list and redraws, and
 * getNowPlayingPosition maps the server's playing info to a row index.
 */
package de.selvolia.android.rokucontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlayingQueueAdapter extends BaseAdapter {
	/**
	 * Replaced by reference in setTitles, and getTitles hands back this same list, which
	 * PlayingQueue keeps across configuration changes.
	 */
	private List<String> titles;
	private Context context;

	PlayingQueueAdapter(Context context) {
		this.context = context;
		this.titles = new ArrayList<String>();
	}
	
	/**
	 * Trusts the reported index unless the title there differs, then searches by title; for
	 * example, with index 3, title "B" and titles A, B, C, D, get(3) is "D", so indexOf gives 1.
	 * An index outside the list or a null title returns the reported index unchanged.
	 */
	public int getNowPlayingPosition(MusicModuleLink.PlayingInfo playingInfo) {
		int index = playingInfo.nowPlayingIndex;
		try {
			if (!playingInfo.title.equals(titles.get(index))) {
				// index does not match the title, look up the title instead
				final int indexFound = titles.indexOf(playingInfo.title);
				if (indexFound != -1) {
					index = indexFound;
				}
			}
		} catch (IndexOutOfBoundsException e) { // index not in titles
		} catch (NullPointerException e) { // no title in playing info
		}
		return index;
	}
    
    public List<String> getTitles() {
		return this.titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.titles.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View reuseView, ViewGroup parent) {
		PlayingItemView itemView;
	   		// Only rows built by this adapter are reused, since other views lack the title and
	   		// icon fields.
	   		if (reuseView instanceof PlayingItemView) {
	   			itemView = (PlayingItemView) reuseView;
	   		} else {
	   			itemView = new PlayingItemView();
	   		}
	   		itemView.setLabel(this.titles.get(position));
	   		// The icon follows the ListView's checked state, which PlayingQueue sets to the
	   		// playing row.
	   		itemView.setNowPlaying(((ListView)parent).isItemChecked(position));
	   		return itemView;
	}
	private class PlayingItemView extends LinearLayout {
		private TextView tvTitle;
		private ImageView ivIcon;
		
		public PlayingItemView() {
			super(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates the row layout into this LinearLayout itself, so the title and icon can
			// then be found as its children.
			inflater.inflate(R.layout.playing_queue_item, this, true);
			this.tvTitle = (TextView) findViewById(R.id.playing_queue_item_title);
			this.ivIcon = (ImageView) findViewById(R.id.playing_queue_item_icon);
		}
		
		public void setNowPlaying(boolean isNowPlaying) {
			if (isNowPlaying) {
				this.ivIcon.setVisibility(ImageView.VISIBLE);
			} else {
				this.ivIcon.setVisibility(ImageView.INVISIBLE);
			}
		}

		public void setLabel(String label) {
			this.tvTitle.setText(label);
		}
	}
}
