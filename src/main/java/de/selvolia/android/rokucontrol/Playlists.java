/*
 * Lists the server's playlists and opens Songs for the tapped one. When Songs returns RESULT_OK
 * this screen also closes with RESULT_OK; any other result reloads the playlists. Results come
 * through the shared MusicModuleLink client in batches and are added to a PartialResultListAdapter
 * on the activity's thread through callbackHandler. On a configuration change the loaded items are
 * kept and reused instead of being requested again.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class Playlists extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.Playlists";
	/**
	 * Request code that ties onActivityResult to the Songs screen started in onListItemClick.
	 */
	private static final int RC_SONGS = 200;
	/**
	 * Created with the activity, so the post helpers run their work on its thread.
	 */
	final Handler callbackHandler = new Handler();
	private PartialResultListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        listAdapter = new PartialResultListAdapter(this);
        setListAdapter(listAdapter);
        
        musicModuleLink = RemoteControl.getMusicModuleLink();
        musicModuleLink.setClient(musicClient);
        
        // Non-null only when onRetainNonConfigurationInstance returned the adapter's items before
        // a configuration change.
        List<String> items = (List<String>)getLastNonConfigurationInstance();
        if (items != null) {
        	// Retained items are appended to a new empty adapter, so no server request is made in
        	// this case.
        	listAdapter.addAll(items);
        } else {
        	musicModuleLink.getConnectedServer();
        }
    }
	
    @Override
	public Object onRetainNonConfigurationInstance() {
		return listAdapter.getAll();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Log.d(LOG_TAG, "onListItemClick: position = " + position);
    	String item = (String) getListAdapter().getItem(position);
    	
		Intent i = new Intent(this, Songs.class);
		// Songs gets the playlist's list position as its index and its name as the title.
		i.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", Songs.BROWSE_PLAYLIST);
		i.putExtra("de.selvolia.android.rokucontrol.INDEX", position);
		i.putExtra("de.selvolia.android.rokucontrol.TITLE", item);
		startActivityForResult(i, RC_SONGS);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(LOG_TAG, "onActivityResult. resultCode = " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == RC_SONGS) {
        	// RESULT_OK is passed up to this screen's caller; any other result, including a back
        	// press, requests the playlists again.
        	if (resultCode == RESULT_OK) {
    			setResult(Activity.RESULT_OK);
    			finish();
        	} else {
           		musicModuleLink.listPlaylists(); // refresh
        	}
    	}
    }
    
	private void postResult(final List<String> result, final int resultSize, final int remaining) {
		callbackHandler.post(new Runnable() {
			public void run() {
    			// Each batch sets the total result size before its items are appended, and a total
    			// of zero shows the empty-result toast.
    			listAdapter.setResultSize(resultSize);
    			listAdapter.addAll(result);
    	        if (resultSize == 0) {
    	        	Toast.makeText(Playlists.this, R.string.empty_result,
    	        			Toast.LENGTH_LONG).show();
    	        }
			}
		});
	}
	
	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
    	        Toast.makeText(Playlists.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private MusicModuleLink musicModuleLink; 
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
  	    	if (bSuccess) {
    	        // Playlists are requested only after a server is confirmed connected.
    	        musicModuleLink.listPlaylists();
  	    	} else {
  	    		postMessage(Playlists.this.getString(R.string.server_not_connected));
  	    	}
		}

		@Override
		public void onListPlaylistsResult(List<String> result, int resultSize, int remaining) {
            postResult(result, resultSize, remaining);
		}
		
		@Override
		public void onError(int transactionId, Exception e, String message) {
  	    	postMessage(message);
		}		
	};
}
