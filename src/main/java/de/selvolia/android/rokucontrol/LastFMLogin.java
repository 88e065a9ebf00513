/*
 * Signs the user in to or out of the LastFMLink service and keeps the Last.fm login state in the
 * default shared preferences. onCreate fills in the stored user name. It shows only the sign-out
 * or only the sign-in button, depending on the stored "lastfm_has_session" flag. It then builds
 * and starts a LastFMLink whose Client is the lastFMClient field. handleLogin shows a progress
 * dialog and asks the link to authenticate. The Client's results come back through mHandler, which
 * hides the dialog and either shows a message or closes the activity. The link is halted in
 * onDestroy, or when the user cancels the progress dialog.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.selvolia.android.rokucontrol.lastfm.Status;

public class LastFMLogin extends Activity {
    private static final String LOG_TAG = "rokucontrol.LastFMLogin";
    
    // Dialog identifiers
    private static final int PROGRESS_DIALOG = 0;
    
    /**
     * The same preferences object is read here and handed to LastFMLink, so both work on one
     * store.
     */
    private SharedPreferences settings;
    private LastFMLink lastFMLink;
    
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mMessage;
    
    /**
     * Both fields are overwritten from the edit fields on each login attempt.
     */
    private String mUsername;
    private String mPassword;
    
    public void onCreate(Bundle icicle) {
        Log.i(LOG_TAG, "onCreate("+icicle+")");
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.lastfm_login);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        mMessage = (TextView) findViewById(R.id.message);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        
        // The "" default leaves the field blank when no user name has been stored yet.
        mUsername = settings.getString("lastfm_user", "");
        mUsernameEdit.setText(mUsername);
        
        Button btnSignIn = (Button) findViewById(R.id.btn_signin);
        Button btnSignOut = (Button) findViewById(R.id.btn_signout);
        boolean lastFMSession = settings.getBoolean("lastfm_has_session", false);
        // With a stored session, both fields are locked and the sign-in button is removed, so the
        // sign-out button is the only action left.
        if (lastFMSession) {
            mMessage.setText(R.string.login_activity_signout_message);
            mUsernameEdit.setEnabled(false);
            mPasswordEdit.setEnabled(false);
            btnSignIn.setVisibility(View.GONE);
        }
        else {
            mMessage.setText(R.string.login_activity_signin_message);
            btnSignOut.setVisibility(View.GONE);
        }

        // The link is started here and halted in onDestroy, so each activity instance owns exactly
        // one running link.
        lastFMLink = new LastFMLink(settings);
        lastFMLink.setClient(lastFMClient);
        lastFMLink.start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        lastFMLink.halt();
    }
    
    /**
     * Takes a View so it can serve as a click handler; if either field is empty, it only shows a
     * message and sends no request.
     */
    public void handleLogin(View view) {
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            mMessage.setText(R.string.login_activity_empty_credentials);
        } else {
            // The dialog is shown before the request, so hideProgress in postResult or postFinish
            // has a shown dialog to dismiss; dismissDialog throws for an id that was never shown.
            showProgress();
            lastFMLink.authenticate(mUsername, mPassword);
        }
    }

    /**
     * Drops the session through the link and closes with RESULT_OK, without contacting the
     * progress dialog.
     */
    public void handleLogout(View view) {
        lastFMLink.invalidateSession();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Client callbacks go through mHandler, so the dialog and the TextView are changed on the
     * handler's thread.
     */
    private void postResult(final String text) {
        mHandler.post(new Runnable() {
            public void run() {
                hideProgress();
                mMessage.setText(text);
            }
        });
    }
    
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity.
     */
    private Handler mHandler = new Handler();

    private void postFinish() {
        mHandler.post(new Runnable() {
            public void run() {
                hideProgress();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Initialize a new ProgressDialog
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.login_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // Cancelling stops the link and closes the activity instead of waiting for a result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (lastFMLink != null) {
                    lastFMLink.halt();
                    LastFMLogin.this.finish();
                }
            }
        });
        return dialog;
    }
    
    protected void showProgress() {
        showDialog(PROGRESS_DIALOG);
    }

    protected void hideProgress() {
        dismissDialog(PROGRESS_DIALOG);
    }
    
    /**
     * A status that is ok closes the activity; any other status shows the failure text with the
     * status error message filled in. An exception is logged, and its message is shown.
     */
    private LastFMLink.Client lastFMClient = new LastFMLink.Client() {
        public void onAuthenticateResult(Status status) {
            if (status.isOk()) {
                postFinish();
            } else {
                postResult(getString(R.string.login_activity_result_failed, status.getErrorMessage()));
            }
        }

        public void onError(int transactionId, Exception e) {
            Log.e(LOG_TAG, e.toString());
            postResult(e.getMessage());
        }
    };
    
}
