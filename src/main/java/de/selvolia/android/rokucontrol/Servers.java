/*
 * Lists the servers the music module can reach and connects to the one the user taps. onCreate
 * attaches a client to the shared link and starts a chain of requests. Each result callback issues
 * the next request: connected server, then active server info, then the server list. The list is
 * posted through callbackHandler, which builds the adapter and checks the row whose name matches
 * the active server. A tap asks the link to connect by row index, and the activity finishes once
 * that succeeds; failures and errors appear as toasts.
 */
package de.selvolia.android.rokucontrol;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class Servers extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.Servers"; 
	/**
	 * Bound to the thread that creates the activity. Link callbacks post view work through it
	 * instead of touching the list directly.
	 */
	final Handler callbackHandler = new Handler();

	private MusicModuleLink musicModuleLink;
	/**
	 * Set only when the server info arrives non-null. While it stays null, postResult checks no
	 * row.
	 */
	private String activeServerName;
	private SettingsHelper settingsHelper;
	private boolean largeListItem;   

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		musicModuleLink = RemoteControl.getMusicModuleLink();
		// The client must be in place before the first request, or the result callbacks would not
		// reach this activity.
		musicModuleLink.setClient(musicClient);
		musicModuleLink.getConnectedServer();
		
		settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(this));
		largeListItem = settingsHelper.isLargeListItem();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick: position = " + position);
		String server = (String)getListView().getItemAtPosition(position);
		Toast.makeText(this, String.format((String) getText(R.string.connecting_to), server), Toast.LENGTH_LONG).show();
		// Connects by position, so this relies on the adapter keeping the list in the order the
		// link returned it.
		musicModuleLink.serverConnectByIndex(position);
	}

	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			Log.d(LOG_TAG, "onGetConnectedServerResult: " + bSuccess);			
			// Runs whether or not bSuccess is true, so the chain always moves on to listing
			// servers.
			musicModuleLink.getActiveServerInfo();
		}		
		
		@Override
		public void onGetActiveServerInfoResult(MusicModuleLink.ServerInfo serverInfo) {
			if (serverInfo != null)
			{
				Log.d(LOG_TAG, "onGetActiveServerInfoResult: " + serverInfo.name);
				activeServerName = serverInfo.name;
			}
			
			// Also reached for null info, so the list still appears, just with no row checked.
			musicModuleLink.listServers();
		}

		@Override
		public void onListServersResult(List<String> serverList) {
			Log.d(LOG_TAG, "onListServersResult: " + serverList);
			// A null list posts nothing and the list stays empty.
			if (serverList != null) {
				postResult(serverList);
			}
		}

		@Override
		public void onServerConnectResult(boolean bSuccess, String result) {
			Log.d(LOG_TAG, "onServerConnectResult: " + bSuccess);
			if (bSuccess) {
				Servers.this.finish();
			} else {
				postMessage(getString(R.string.error_server_connect, result == null ? "null" : result));
			}
		}

		@Override
		public void onError(int transactionId, Exception e, String message) {
			postMessage(message);
		}
	};

	private void postResult(final List<String> result) {
    	callbackHandler.post(
    			new Runnable() {
    				public void run() {
    			    	setListAdapter(new ArrayAdapter<String>(Servers.this,
    		    			largeListItem ? R.layout.large_list_item_single_choice : android.R.layout.simple_list_item_single_choice,
    		    			result));
                        
                        if (activeServerName != null)
                        {
                        	// i tracks the list position in the same order as result, so each row
                        	// is checked or unchecked by comparing its name with the active
                        	// server.
                        	int i = 0;
                        	ListView listView = getListView();
                        	for (String name : result)
                        	{
                        		listView.setItemChecked(i++, activeServerName.equals(name));
                        	}
                        }                        
    				}
    			}
    	);    	
    }

    private void postMessage(final String message) {
    	callbackHandler.post(
    			new Runnable() {
    				public void run() {
    			    	Toast.makeText(Servers.this, message, Toast.LENGTH_LONG).show();
    				}
    			}
    	);    	
    }
}
