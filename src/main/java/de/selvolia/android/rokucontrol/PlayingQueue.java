/*
 * Shows the remote player's now-playing queue in a single-choice list and lets the user play,
 * remove or clear entries and cycle shuffle and repeat. Requests go out through the shared
 * MusicModuleLink, and its client callbacks hand every view change to callbackHandler so views are
 * touched on the activity's thread. On first start the queue is loaded only after
 * getConnectedServer reports success; after a configuration change the retained title list is
 * reused instead. While the activity is resumed, a timer polls the now-playing info, and
 * playingInfoTransactionId, guarded by the activity's monitor, stops a new poll from going out
 * while one is still unanswered.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.selvolia.android.rokucontrol.MusicModuleLink.PlayingInfo;
import de.selvolia.android.rokucontrol.MusicModuleLink.RepeatMode;
import de.selvolia.android.rokucontrol.MusicModuleLink.ShuffleMode;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayingQueue extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.PlayingQueue";
	/**
	 * Created while the activity is constructed, so runnables posted by the post helpers run on
	 * the activity's thread.
	 */
	final Handler callbackHandler = new Handler();
	private PlayingQueueAdapter playingQueueAdapter;
	private Timer timer;
	private TextView tvRepeat;
	private TextView tvShuffle;
	/**
	 * Shuffle state from the last shuffle result; onCreateContextMenu reads it to enable or
	 * disable the remove entry.
	 */
	private boolean isShuffle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // request progress bar (must occur before content is set)
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.playing_queue);
        // In single choice mode the checked row marks the playing title, and the adapter reads
        // isItemChecked to show that row's icon.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        playingQueueAdapter = new PlayingQueueAdapter(this);
        setListAdapter(playingQueueAdapter);
        registerForContextMenu(getListView());
        
        tvShuffle = (TextView) this.findViewById(R.id.tv_shuffle);
        tvRepeat = (TextView) this.findViewById(R.id.tv_repeat);
        
        Button btnShuffle = (Button) this.findViewById(R.id.btn_shuffle);
        btnShuffle.setOnClickListener(btnShuffleListener);
        Button btnRepeat = (Button) this.findViewById(R.id.btn_repeat);
        btnRepeat.setOnClickListener(btnRepeatListener);

        // Setting this activity's client routes the link's callbacks to the handlers below.
        musicModuleLink = RemoteControl.getMusicModuleLink();
        musicModuleLink.setClient(musicClient);
        
        // Holds a title list only when onRetainNonConfigurationInstance returned one across a
        // configuration change, which is why the unchecked cast to List of String holds.
        Object items = getLastNonConfigurationInstance();
        if (items != null) {
        	// ListAdapter retained
        	playingQueueAdapter.setTitles((List<String>)items);
        	setProgressBarIndeterminateVisibility(false);
        } else {
        	// first start. Wait for getConnectedServer()
        	setProgressBarIndeterminateVisibility(true);
        	musicModuleLink.getConnectedServer();
        }
        
        // Status requests only report the modes, so the labels get filled through onShuffleResult
        // and onRepeatResult and no queue refresh is triggered.
        musicModuleLink.shuffle(ShuffleMode.status);
        musicModuleLink.repeat(RepeatMode.status);
    }
	
    @Override
	public Object onRetainNonConfigurationInstance() {
    	ListAdapter adapter = getListAdapter();
		// A null result here makes the next onCreate fetch the queue from the server again.
		return adapter instanceof PlayingQueueAdapter ?
				((PlayingQueueAdapter) adapter).getTitles() : null;
	}
    
    @Override
    protected void onPause() {
    	Log.d(LOG_TAG, "onPause");
    	super.onPause();
    	// Stops polling while paused; onResume builds a new Timer because a cancelled Timer cannot
    	// be scheduled again.
    	timer.cancel();
    }

    @Override
    protected void onResume() {
    	Log.d(LOG_TAG, "onResume");
    	super.onResume();
    	final int DELAY = 2000;
    	final int PERIOD = 3000;
    	timer = new Timer();
    	// The first poll runs after 2000 ms and then every 3000 ms, on the timer's own thread
    	// rather than the UI thread.
    	timer.schedule(new RefreshStateTask(), DELAY, PERIOD);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Log.d(LOG_TAG, "onListItemClick: position = " + position);
    	// Playing the tapped entry also closes the queue with RESULT_OK.
    	musicModuleLink.playIndex(position);
    	setResult(Activity.RESULT_OK);
    	finish();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	getMenuInflater().inflate(R.menu.playing_queue_item, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle((String) getListAdapter().getItem(info.position));
        final MenuItem removeItem = menu.findItem(R.id.menu_playing_queue_item_remove);
        // Removing is offered only while the last reported shuffle mode was not on.
        removeItem.setEnabled(!isShuffle);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
    	AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.d(LOG_TAG, "onContextItemSelected: position = " + info.position);
        switch (item.getItemId()) {
        case R.id.menu_playing_queue_item_play:
        	// These cases only send requests; after a successful remove or clear, the callbacks
        	// reload the list.
        	musicModuleLink.playIndex(info.position);
        	break;
        case R.id.menu_playing_queue_item_remove:
        	musicModuleLink.nowPlayingRemoveAt(info.position);
        	break;
        case R.id.menu_playing_queue_clear:
        	musicModuleLink.nowPlayingClear();
        	break;
        default:
            ret = super.onContextItemSelected(item);
        }
    	return ret;
    }
    
    
	private void postResult(final List<String> result) {
		// Replaces the titles, warns when the queue is empty and hides the spinner started in
		// onCreate.
		callbackHandler.post(new Runnable() {
			public void run() {
    			playingQueueAdapter.setTitles(result);
    	        if (result.isEmpty()) {
    	        	Toast.makeText(PlayingQueue.this, R.string.empty_result,
    	        			Toast.LENGTH_LONG).show();
    	        }
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}
	
	private void postNowPlayingInfo(final PlayingInfo playingInfo) {
		callbackHandler.post(new Runnable() {
			public void run() {
    			PlayingQueueAdapter playingQueueAdapter = (PlayingQueueAdapter) getListAdapter();
    			final int position = playingQueueAdapter.getNowPlayingPosition(playingInfo);
    			// Checking only a row that is not yet checked keeps each poll from scrolling the
    			// list again, and the list scrolls only when the row is off screen.
    			if (!getListView().isItemChecked(position)) {
       				getListView().setItemChecked(position, true);
       				if (!Util.isItemVisible(getListView(), position)) {
       					Log.d(LOG_TAG, "setSelection " + position);
       					// setSelection() shows the element on the first line
       					getListView().setSelection(position); 
       				}
    			}
			}
		});
	}
	
	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
		  		setProgressBarIndeterminateVisibility(false);
    	        Toast.makeText(PlayingQueue.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void postText(final TextView tv, final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
    	    	// A null message is shown as an empty label.
    	    	tv.setText(message == null ? "" : message);
			}
		});
	}
	
	private MusicModuleLink musicModuleLink; 
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
  	    	if (bSuccess) {
  	    		// The queue is requested only once a server is connected; on failure postMessage
  	    		// also stops the spinner.
  	    		musicModuleLink.listNowPlayingQueue();
  	    	} else {
  	    		postMessage(PlayingQueue.this.getString(R.string.server_not_connected));
  	    	}
		}
		
		@Override
		public void onListNowPlayingQueueResult(List<String> playingQueue) {
			Log.d(LOG_TAG, "onListNowPlayingQueueResult");
			postResult(playingQueue);
		}

		@Override
		public void onGetNowPlayingInfoResult(final PlayingInfo playingInfo) {
    		synchronized (PlayingQueue.this) {
    			// Clearing the pending id, even when playingInfo is null, lets the next timer tick
    			// send a new request.
    			playingInfoTransactionId = 0;
			}
			if (playingInfo != null) {
				Log.d(LOG_TAG, "onGetNowPlayingInfoResult: " +
						playingInfo.title + "/" + playingInfo.nowPlayingIndex);
		    	postNowPlayingInfo(playingInfo);
	        }
			
		}

		@Override
		public void onNowPlayingRemoveAt(boolean bSuccess) {
			if (bSuccess) {
      	    	musicModuleLink.listNowPlayingQueue(); // refresh
			}
		}

		@Override
		public void onNowPlayingClear(boolean bSuccess) {
			if (bSuccess) {
      	    	musicModuleLink.listNowPlayingQueue(); // refresh
			}
		}
		
		@Override
		public void onRepeatResult(RepeatMode request, RepeatMode result) {
			postText(tvRepeat, result.toString());
		}

		@Override
		public void onShuffleResult(ShuffleMode request, ShuffleMode result) {
			isShuffle = (result == ShuffleMode.on);
			postText(tvShuffle, result.toString());
			// Only requests other than status, such as the cycle sent by the shuffle button,
			// reload the queue.
			if (ShuffleMode.status != request) {
				musicModuleLink.listNowPlayingQueue(); // refresh
			}
		}

		@Override
		public void onError(int transactionId, Exception e, String message) {
			Log.e(LOG_TAG, e.toString());
    		synchronized (PlayingQueue.this) {
    			// The pending id is cleared only when the failure belongs to the now-playing poll,
    			// so errors from other requests leave polling as it is.
    			if (transactionId == playingInfoTransactionId) {
    				playingInfoTransactionId = 0;
    			}
			}
  	    	postMessage(message);
		}		
	};
	/**
	 * 0 means no now-playing request is pending; any other value is the transaction id returned by
	 * getNowPlayingInfo.
	 */
	private int playingInfoTransactionId = 0;
	
	private OnClickListener btnShuffleListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cycle advances the shuffle mode on the server, and the new mode comes back through
			// onShuffleResult.
			musicModuleLink.shuffle(ShuffleMode.cycle);
		}
	};
	
	private OnClickListener btnRepeatListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			musicModuleLink.repeat(RepeatMode.cycle);
		}
	};
	
	
	// Timer classes
	class RefreshStateTask extends TimerTask {
		/**
		 * Resetting the id on each onResume keeps a request that went unanswered before the pause
		 * from blocking the polls that follow.
		 */
		public RefreshStateTask() {
    		synchronized (PlayingQueue.this) {
    			playingInfoTransactionId = 0;
			}
		}
		@Override
		public void run() {
			Log.d(LOG_TAG, "timer.run");
    		synchronized (PlayingQueue.this) {
       			// A tick is skipped while the previous now-playing request is unanswered.
       			if (playingInfoTransactionId == 0) {
       				playingInfoTransactionId = musicModuleLink.getNowPlayingInfo();
       			}
			}
		}
	}
}
