/*
 * Builds the top browse menu for the MusicServer passed as an extra. Each row pairs a label and an
 * icon with a ready-made Intent, stored in BrowseAdapter's parallel lists. Radio servers get
 * favorites, top stations, genres and locations. Other servers get playlists, the category rows
 * and folders, depending on their capabilities, and a single "All" songs row if none apply. A
 * click takes the row's Intent as the list item, adds the server and starts it for a result. A
 * RESULT_OK reply closes this menu as well.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.selvolia.android.rokucontrol.MusicModuleLink.ServerCapabilities;
import de.selvolia.android.rokucontrol.MusicModuleLink.ServerCapabilities.QuerySupport;
import de.selvolia.android.rokucontrol.MusicModuleLink.ServerType;

import java.util.ArrayList;

public class Browse extends ListActivity 
{
	private static final String LOG_TAG = "rokucontrol.Browse";
	private static final int RC_BROWSE = 100;
	
	/**
	 * Key under which the server is both received here and forwarded to every child activity.
	 */
	public static final String KEY_MUSIC_SERVER = "de.selvolia.android.rokucontrol.MUSIC_SERVER";
	
	private MusicServer musicServer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The intent must carry the server: the next line dereferences it, and type and caps are
		// used unguarded below.
		musicServer = intent.getParcelableExtra(KEY_MUSIC_SERVER);
		String name = musicServer.getName();
		ServerType type = musicServer.getType();
		ServerCapabilities caps = musicServer.getCapabilities();
		
		setTitle(getString(R.string.browse) + " " + name);
		Log.d(LOG_TAG, "musicServer: " + name + "/" + type + "/" + caps);

		BrowseAdapter adapter = new BrowseAdapter(this);
		if (type.equals(ServerType.radio)) {
			createRadioItems(adapter);
		} else {
			if (caps.playlists) createPlaylistItem(adapter);
			// Only Basic or Partial query support adds the five category rows. Any other value
			// adds none of them.
			if (caps.querySupport == QuerySupport.Basic || 
			    caps.querySupport == QuerySupport.Partial) createAlbumArtistsItems(adapter);
			if (caps.containers) createContainerItem(adapter, name);
		}
		// Covers servers whose capabilities produced no rows, so the menu is never empty.
		if (adapter.isEmpty())
			createAllItem(adapter);
		
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// getItemAtPosition returns the adapter's item, the stored Intent. Adding the extra
		// changes that stored object, so repeated taps reuse it and overwrite the same key.
		Intent intent = (Intent) l.getItemAtPosition(position);
		intent.putExtra(KEY_MUSIC_SERVER, musicServer);
		startActivityForResult(intent, RC_BROWSE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child returns RESULT_OK once something has been chosen, so the menu closes rather than
		// staying on the stack.
		if (requestCode == RC_BROWSE && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	private void createAllItem(BrowseAdapter adapter)
	{
		adapter.addItem(
			getString(R.string.all), 
			R.drawable.list_song,
			new Intent(this, Songs.class)
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
	}
	
	/**
	 * Adds rows in this order: artists, composers, albums, genres, then songs. All but songs open
	 * Categories with their category type and title.
	 */
	private void createAlbumArtistsItems(BrowseAdapter adapter)
	{
		adapter.addItem(
			getString(R.string.artists),
			R.drawable.list_artist,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_ARTISTS)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.artists))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
		adapter.addItem(
			getString(R.string.composers),
			R.drawable.list_composer,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_COMPOSERS)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.composers))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
		adapter.addItem(
			getString(R.string.albums),
			R.drawable.list_album,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_ALBUMS)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.albums))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
		adapter.addItem(
			getString(R.string.genres), 
			R.drawable.list_genre,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_GENRES)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.genres))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
		adapter.addItem(
			getString(R.string.songs), 
			R.drawable.list_song,
			new Intent(this, Songs.class)
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
	}

	/**
	 * The folder browser gets the server name as its title.
	 */
	private void createContainerItem(BrowseAdapter adapter, String serverName)
	{
		adapter.addItem(
			getString(R.string.folders), 
			R.drawable.list_folder,
			new Intent(this, Container.class)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", serverName)
		);
	}

	private void createPlaylistItem(BrowseAdapter adapter)
	{
		adapter.addItem(
			getString(R.string.playlists),
			R.drawable.list_playlist,
			new Intent(this, Playlists.class)
		);
	}

	/**
	 * Favorites and top stations open Songs with their own browse types. Genres and locations open
	 * Categories.
	 */
	private void createRadioItems(BrowseAdapter adapter)
	{
		adapter.addItem(
			getString(R.string.favorites),
			R.drawable.list_heart,
			new Intent(this, Songs.class)
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", Songs.BROWSE_FAVORITES)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.favorites))
		);
		adapter.addItem(
			getString(R.string.top_stations),
			R.drawable.list_star,
			new Intent(this, Songs.class)
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", Songs.BROWSE_TOP_STATIONS)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.top_stations))
		);
		adapter.addItem(
			getString(R.string.genres), 
			R.drawable.list_genre,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_GENRES)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.genres))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
		adapter.addItem(
			getString(R.string.locations), 
			R.drawable.list_map,
			new Intent(this, Categories.class)
				.putExtra(Categories.KEY_CAT_TYPE, Categories.CAT_LOCATIONS)
				.putExtra("de.selvolia.android.rokucontrol.TITLE", getString(R.string.locations))
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24)
		);
	}
	
	/**
	 * Holds three parallel lists that addItem keeps the same length, so index i in each describes
	 * row i.
	 */
	private static class BrowseAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<String> labels;
		private ArrayList<Integer> icons;
		private ArrayList<Intent> intents;

		public BrowseAdapter(Context context)
		{
			this.context = context;
			labels = new ArrayList<String>();
			icons = new ArrayList<Integer>();
			intents = new ArrayList<Intent>();
		}
		
		public void addItem(String label, int icon, Intent intent)
		{
			labels.add(label);
			icons.add(icon);
			intents.add(intent);
		}

		@Override
		public int getCount() 
		{
			return labels.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return intents.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			BrowseItemView view;
			// Reuses a recycled row only when it is a BrowseItemView; any other view gets a fresh
			// one.
			if (convertView instanceof BrowseItemView) {
				view = (BrowseItemView) convertView;
			} else {
				view = new BrowseItemView(context);	
			}
			view.setLabel(labels.get(position));
			view.setIcon(icons.get(position));
			return view;
		}		
	}

	/**
	 * Inflates browse_item into itself with attachToRoot true, so this LinearLayout is the row's
	 * root, and keeps its label view.
	 */
	private static class BrowseItemView extends LinearLayout 
	{
		private TextView tvLabel;

		BrowseItemView(Context context) 
		{
			super(context);
			LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			factory.inflate(R.layout.browse_item, this, true);
			tvLabel = (TextView) findViewById(R.id.browse_label);
		}

		void setLabel(String label)
		{
			tvLabel.setText(label);
		}
		
		/**
		 * Draws the icon left of the label at its intrinsic size. The zeros leave the other three
		 * sides empty.
		 */
		void setIcon(int icon) 
		{
			tvLabel.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
	}

}
