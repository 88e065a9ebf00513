/*
 * Lets the user view and change one preset on the music module. onCreate asks the shared
 * MusicModuleLink for the preset whose number came in the intent. The link reports back through
 * musicClient, whose handlers post every view change or finish to callbackHandler. The Now Playing
 * button pulls the current artist and playlist URL into the fields. Save sends the label and both
 * fields back as a preset, and the activity closes only when the link reports a successful save.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EditPreset extends Activity
{
	/**
	 * Read as an intent extra in onCreate and also written to the saved state; -1 means there is
	 * no preset to fetch.
	 */
	public static final String KEY_PRESET_NUM = "de.selvolia.android.rokucontrol.PRESET_NUM";
	public static final String KEY_PRESET = "de.selvolia.android.rokucontrol.PRESET";
	private TextView tvPreset;
	private EditText etPresetName;
	private EditText etPresetUrl;
    private MusicModuleLink musicModuleLink;

    /**
     * Created with the activity on the UI thread, so runnables posted from link callbacks run
     * where views may be changed.
     */
    final Handler callbackHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_preset);

        tvPreset = (TextView)findViewById(R.id.tv_preset);
        etPresetName = (EditText)findViewById(R.id.et_preset_name);
        etPresetUrl = (EditText)findViewById(R.id.et_preset_url);

        Button btnNowPlaying = (Button)findViewById(R.id.btn_now_playing);
        btnNowPlaying.setOnClickListener(btnNowPlayingListener);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(btnCancelListener);
        Button btnSave = (Button)findViewById(R.id.btn_save);
        btnSave.setOnClickListener(btnSaveListener);

        musicModuleLink = RemoteControl.getMusicModuleLink();
        // Registers musicClient so that the results of the calls made below and in the button
        // listeners reach this activity.
        musicModuleLink.setClient(musicClient);

        // A missing extra yields -1, which skips the fetch at the end of onCreate.
        int presetNum = getIntent().getIntExtra(KEY_PRESET_NUM, -1);
        if (savedInstanceState != null)
        {
        	// onSaveInstanceState always stores -1 under this key, so after recreation no fetch is
        	// made and only the preset label is put back.
        	if (savedInstanceState.containsKey(KEY_PRESET_NUM))
        	{
        		presetNum = savedInstanceState.getInt(KEY_PRESET_NUM);
        		tvPreset.setText(savedInstanceState.getString(KEY_PRESET));
        	}
        }
        if (presetNum >= 0)
        	musicModuleLink.getPresetInfo(presetNum);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Storing -1 makes a recreated activity skip getPresetInfo, so a second fetch cannot
    	// overwrite the fields with the module's values again.
    	outState.putInt(KEY_PRESET_NUM, -1);
    	outState.putString(KEY_PRESET, tvPreset.getText().toString());
    }

    
    private MusicModuleLink.Client musicClient = new MusicModuleLink.Client()
    {
        @Override
        public void onGetPresetInfoResult(final MusicModuleLink.PresetInfo pi)
        {
        	// A null result leaves every field as it is.
        	if (pi != null)
        	{
        		postText(tvPreset, pi.preset);
        		postText(etPresetName, pi.name);
        		postText(etPresetUrl, pi.url);
        	}
        }
        @Override
        public void onGetNowPlayingInfoResult(final MusicModuleLink.PlayingInfo pi)
        {
        	if (pi != null)
        	{
        		// The name field gets the artist, not the title; the preset label is left
        		// unchanged.
        		postText(etPresetName, pi.artist);
        		postText(etPresetUrl, pi.playlistURL);
        	}
        }

        @Override
        public void onSetPresetResult(final boolean bSuccess)
        {
        	// Only success closes the activity, with RESULT_OK; on failure a toast is shown and
        	// the user can edit and save again or cancel.
        	if (bSuccess)
        		postMessage(getString(R.string.set_preset_ok), true, RESULT_OK);
        	else
        		postMessage(getString(R.string.set_preset_failed), false, RESULT_CANCELED);
        }
        
        @Override
        public void onError(int transactionId, Exception ex, final String errorMessage)
        {
        	// The error is only shown: finish is false, so the activity stays open and the result
        	// code is not used.
        	postMessage(errorMessage, false, RESULT_CANCELED);
        }
    };
    
    /**
     * The toast and the optional setResult and finish run on the UI thread; resultCode matters
     * only when finish is true.
     */
    private void postMessage(final String message, final boolean finish, final int resultCode)
    {
    	callbackHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(EditPreset.this, message, Toast.LENGTH_LONG).show();
				if (finish)
				{
					setResult(resultCode);
					finish();
				}
			}});
    }

    private void postText(final TextView tv, final String message)
    {
    	callbackHandler.post(new Runnable() {
			public void run() {
				// A null value clears the view instead of showing the text "null".
				tv.setText(message == null ? "" : message);
			}});
    }

    private View.OnClickListener btnNowPlayingListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			// The fields change later, when onGetNowPlayingInfoResult arrives.
			musicModuleLink.getNowPlayingInfo();
		}
    };

    private View.OnClickListener btnCancelListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
    };

    private View.OnClickListener btnSaveListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			// The label comes from tvPreset, filled either by the module's reply or from the saved
			// state; closing waits for onSetPresetResult.
			MusicModuleLink.PresetInfo pi = new MusicModuleLink.PresetInfo();
			pi.preset = tvPreset.getText().toString();
			pi.name = etPresetName.getText().toString();
			pi.url = etPresetUrl.getText().toString();
			musicModuleLink.setPreset(pi);
		}
    };
}
