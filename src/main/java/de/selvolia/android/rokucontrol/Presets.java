/*
 * Lists the presets reported by the music module link, plays or edits one, and saves or loads the
 * whole set as an XSPF file through PresetFileStore. Saving and loading are both callback chains.
 * A save asks for preset 0, then each onGetPresetInfoResult offers the info to the store and asks
 * for the next index until offer returns a negative number. A load sends the first stored preset
 * with setPreset, then each onSetPresetResult sends the next one until none is left or one fails.
 * Client callbacks change the UI only through callbackHandler posts.
 */
package de.selvolia.android.rokucontrol;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import de.selvolia.android.rokucontrol.MusicModuleLink.Client;
import de.selvolia.android.rokucontrol.MusicModuleLink.PresetInfo;

public class Presets extends ListActivity {

	/**
	 * Intent extra holding the basename for suggested save filenames; without it the store uses
	 * "Presets".
	 */
	public static final String KEY_NAME = "de.selvolia.android.rokucontrol.NAME";

	private static final String LOG_TAG = "rokucontrol.Presets";
	private static final int ACTIVITY_EDIT_PRESET = 1;

	private PresetFileStore fileStore;

	private MusicModuleLink musicModuleLink;

	final Handler callbackHandler = new Handler();
	private ProgressDialog loadProgressDialog;
	private AlertDialog alertDialog;
	private boolean largeListItem;
	private SettingsHelper settingsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		registerForContextMenu(getListView());

		// The client must be set before listPresets so that onListPresets reaches this activity
		// and fills the list.
		musicModuleLink = RemoteControl.getMusicModuleLink();
		musicModuleLink.setClient(musicClient);
		musicModuleLink.listPresets();
		settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(this));
		largeListItem = settingsHelper.isLargeListItem();
		// The store is created after listPresets is requested, but its array is only allocated
		// when the list result is posted.
		fileStore = new PresetFileStore(this, getIntent().getStringExtra(KEY_NAME));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.presets_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_presets_save:
			save();
			break;
		case R.id.menu_presets_load:
			load();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick: position = "+position);
		// The list position is used directly as the preset number.
		musicModuleLink.playPreset(position);
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Log.d(LOG_TAG, "onContextItemSelected: position = "+info.position);
		switch (item.getItemId()) {
		case R.id.menu_play:
			musicModuleLink.playPreset(info.position);
			finish();
			break;
		case R.id.menu_edit:
			edit(info.position);
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.presets, menu);
		// Adapter items are the preset name strings from onListPresets, so the cast holds.
		String title = (String) getListAdapter().getItem(info.position);
		menu.setHeaderTitle(title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The link keeps one client, so it is set again on return from the edit activity; a
		// confirmed edit re-requests the list so it shows the change.
		musicModuleLink.setClient(musicClient);
		if (requestCode == ACTIVITY_EDIT_PRESET && resultCode == RESULT_OK) {
			musicModuleLink.listPresets();
		}
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		musicModuleLink.setClient(musicClient);
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
		// Moving the store's index to the end makes the next onSetPresetResult end the load chain
		// instead of sending another preset.
		fileStore.cancelLoad();
		if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
			loadProgressDialog.dismiss();
			// Nulling the fields makes later posted progress updates skip the dismissed dialog.
			loadProgressDialog = null;
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	private Client musicClient = new Client() {

		@Override
		public void onListPresets(List<String> presetList) {
			Log.d(LOG_TAG, "onListPresets: "+presetList);
			if (presetList != null)
				postResult(presetList);
		}

		@Override
		public void onGetPresetInfoResult(PresetInfo presetInfo) {
			// offer returns the next index to fetch, or -1 once every slot is filled. For example,
			// with 3 presets it returns 1, 2, then -1, so indexes 1 and 2 are requested and
			// finishSave follows the third result.
			int nextNum = fileStore.offer(presetInfo);
			if (nextNum>0)
				musicModuleLink.getPresetInfo(nextNum);
			else
				fileStore.finishSave();
		}

		@Override
		public void onSetPresetResult(boolean bSuccess) {
			// The bar gets one step for each preset result, whether or not that preset was set.
			postProgressIncrement(1);
			PresetInfo pi = fileStore.next();
			// A failed setPreset ends the chain as well, so presets after a failure are not sent.
			if (pi != null && bSuccess) {
				musicModuleLink.setPreset(pi);
			
			} else {
				fileStore.finishLoad();
				// 18 is the bar's maximum, so this step always reaches it and dismisses the
				// dialog. For example, with 5 presets the bar stands at 5, becomes 23, and closes.
				// With more than 18 presets it closes after the 18th result while the chain still
				// runs.
				postProgressIncrement(18); // finish
				musicModuleLink.listPresets();
			}
		}

		@Override
		public void onError(int transactionId, final Exception e, final String message) {
			postMessage(message);
		}

	};

	private void postResult(final List<String> presetList) {
		callbackHandler.post(new Runnable() {
			public void run() {
				setListAdapter(new ArrayAdapter<String>(Presets.this, 
						largeListItem? R.layout.large_list_item : android.R.layout.simple_list_item_1, presetList));
				// Sizing the store's array to the list count here means a save can only start once
				// a list has been shown; save() checks for the adapter set just above.
				fileStore.allocate(presetList.size());
			}
		});
	}

	private void postProgressIncrement(final int diff) {
		callbackHandler.post(new Runnable() {
			public void run() {
				if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
					loadProgressDialog.incrementProgressBy(diff);
					// Dismissing at the maximum lets the final +18 close the dialog without the
					// load path handling it separately.
					if (loadProgressDialog.getProgress() >= loadProgressDialog.getMax())
						loadProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Public because PresetFileStore posts its save and load results through it.
	 */
	public void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
				// Also clears any indeterminate progress indicator, so every message ends a busy
				// display.
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(Presets.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void edit(int position) {
		Intent i = new Intent(this, EditPreset.class);
		i.putExtra(EditPreset.KEY_PRESET_NUM, position);
		startActivityForResult(i, ACTIVITY_EDIT_PRESET);
	}

	private void save() {
		// Without an adapter the store's array is not allocated yet, so the save is skipped.
		if (getListAdapter()!=null) {
			savePresetDialog();
		}
	}

	private void savePresetDialog() {
		final String[] saveToChoices = fileStore.getSaveToFilenameChoices();
		// The single-choice list preselects item 0 and its listener fires only on a change, so the
		// default filename has to be set here.
		fileStore.setFilename(saveToChoices[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_filename)
		.setSingleChoiceItems(saveToChoices, 0, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fileStore.setFilename(saveToChoices[which]);
			}
		})
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Sets busy and index only now, so cancelling the dialog leaves the store free.
				fileStore.startSave(getListAdapter().getCount());
				// Only index 0 is requested here; the remaining indexes are requested one at a
				// time from onGetPresetInfoResult.
				musicModuleLink.getPresetInfo(0);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	private void load() {
		final String[] files = fileStore.listFiles(); 
		if (files==null || files.length==0)
			postMessage(getString(R.string.presets_load_no_file));
		else
			loadPresetsDialog(files);
	}

	private void loadPresetsDialog(final String[] files) {
		// Preselects the first file to match the dialog's initial checked item.
		fileStore.setFilename(files[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_file)
		.setSingleChoiceItems(files, 0, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fileStore.setFilename(files[which]);
			}
		})
		.setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// startLoad does nothing if a save or load is already running, so next() may then
				// return an entry from the array still in use.
				fileStore.startLoad();
				// A null here covers an empty file and a failed startLoad, the latter after its
				// error toast has been posted; either way the store is freed for the next load.
				PresetInfo pi = fileStore.next();
				if (pi != null) {
					// Show progress dialog
					createProgressDialog();
					loadProgressDialog.show();
					// get rolling
					musicModuleLink.setPreset(pi);
				} else {
					fileStore.finishLoad();
					postMessage(getString(R.string.presets_load_empty, fileStore.getFilename()));
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	protected void createProgressDialog() {
		// The dialog is rebuilt for each load so its progress starts at zero.
		loadProgressDialog = new ProgressDialog(Presets.this);
		loadProgressDialog.setTitle(R.string.presets_loading);
		loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadProgressDialog.setIndeterminate(false);
		loadProgressDialog.setProgress(0);
		loadProgressDialog.setMax(18);
		loadProgressDialog.setCancelable(true);
		loadProgressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling ends the chain at the next result, and that branch then calls
				// finishLoad and refreshes the list.
				fileStore.cancelLoad();
			}
		});
	}

}
