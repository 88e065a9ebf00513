/*
 * Shows the about screen: the app's version name, then HTML text assembled from raw resources and
 * rendered into a styled TextView. A boolean preference chooses the path. When it is set, the
 * donate button is hidden, a different icon is shown and a different header resource is used.
 * Otherwise the button opens the market details page of another package. The body resource is
 * always appended after whichever header was chosen.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class About extends Activity
{
	private View.OnClickListener btnDonateListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			launchMarketApp();
		}
	};
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.about);
		
		TextView versionView = (TextView) findViewById(R.id.text_version_name);
		versionView.setText(getVersionName());
		
		TextView aboutText = (TextView) findViewById(R.id.text_about);
		Button donateButton = (Button) findViewById(R.id.btn_donate);
		ImageView aboutIcon = (ImageView) findViewById(R.id.about_icon);
		StringBuilder text = new StringBuilder();
		
		// The "spende" flag defaults to false when it has never been stored, so a fresh install
		// takes the else branch and shows the donate button.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bAdFree = sp.getBoolean("spende", false);
		if (bAdFree) {
			donateButton.setVisibility(View.GONE);
			aboutIcon.setImageResource(R.drawable.rokucontroldonate_app);
			readRawResource(text, R.raw.a2);
		} else {
			donateButton.setText(R.string.donate);
			donateButton.setOnClickListener(btnDonateListener);
			readRawResource(text, R.raw.a1);
		}
		
		// The body is appended after the header, so the HTML handed to Html.fromHtml is the header
		// followed by the about text as one document.
		readRawResource(text, R.raw.about);
		Spanned styledResults = Html.fromHtml(text.toString());

		aboutText.setText(styledResults);
	}
	
	/**
	 * Appends the whole raw resource to text, decoded as ISO-8859-1 and read in chunks of up to
	 * 1024 chars until read returns -1. If opening or reading fails, the exception's text is
	 * appended instead, so the screen still shows something.
	 */
	private void readRawResource(StringBuilder text, int resourceId) 
	{
		InputStream in = null;
		Reader r = null;
		try {
			in = getResources().openRawResource(resourceId);
			r = new InputStreamReader(in, "ISO-8859-1");
			char[] b = new char[1024];
			int len;
			while ((len = r.read(b)) > 0)
				text.append(b, 0, len);
		} catch (Exception ex) {
			text.append(ex.toString());
		} finally {
			try { r.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Falls back to "unknown" when the package lookup throws NameNotFoundException.
	 */
	private CharSequence getVersionName() 
	{	
		String versionName = "unknown";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo("de.selvolia.android.rokucontrol", 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * startActivity throws ActivityNotFoundException, a RuntimeException, when no installed app
	 * handles market: URIs. That case is turned into a toast instead of a crash.
	 */
	private void launchMarketApp()
	{
		Uri marketUri = Uri.parse("market://details?id=de.selvolia.android.rokucontroldonate");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
		try {
			startActivity(marketIntent);
		} catch (RuntimeException ex) {
			Toast.makeText(this, R.string.market_not_installed, Toast.LENGTH_LONG).show();
		}
	}
}
