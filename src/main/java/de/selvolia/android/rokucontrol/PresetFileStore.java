package de.selvolia.android.rokucontrol;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import de.selvolia.android.rokucontrol.MusicModuleLink.PresetInfo;

/**
 * Saves presets to, and loads them from, XSPF playlist files. Either a save or a load runs at a
 * time; busy guards this and is cleared by finishSave, finishLoad or a failed load.
 */
public class PresetFileStore {

	private final String cleanBasename;
	private final Presets presetsActivity;
	private boolean busy;
	// Set while a save collects presets, so that cancelLoad leaves it alone.
	private boolean saving;
	private String filename;
	private int index;
	private PresetInfo[] presetInfo;

	private static final String LOG_TAG = "rokucontrol.Presets";
	private static final String XSPF_NAMESPACE = "http://xspf.org/ns/0/";

	/**
	 * Create controller for saving and loading presets. 
	 * Pass name as basename for suggested filenames.
	 * 
	 * @param presetName
	 */
	public PresetFileStore(Presets presetsActivity, String presetName) {
		this.presetsActivity = presetsActivity;
		if (presetName == null)
			presetName = "Presets";
		// Every character outside letters, digits, dot, underscore, space and hyphen becomes "_",
		// so "Rock/Pop" gives the basename "Rock_Pop".
		cleanBasename = presetName.replaceAll("[^A-Za-z0-9\\._ -]", "_");
		filename = cleanBasename + ".xspf";
		// -1 means no save is collecting; offer stores nothing until startSave sets index to 0.
		index = -1;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Return two filename choices for saving the presets.
	 * The first is without timestamp, the second with timestamp.
	 * 
	 * @return Array of two filename choices.
	 */
	@SuppressLint("SimpleDateFormat")
	public String[] getSaveToFilenameChoices() {
		String[] filenameChoice = new String[2];
		filenameChoice[0] = cleanBasename+".xspf";
		// HH gives the hour as 0-23, so one minute past midnight appears as "00-01-00". The
		// leading space separates the stamp from the basename.
		String ts = new SimpleDateFormat(" y-MM-dd HH-mm-ss").format(System.currentTimeMillis());
		filenameChoice[1] = cleanBasename+ts+".xspf";
		return filenameChoice;
	}

	/**
	 * Allocate array for preset info to be filled in calls to offer. 
	 * @param presetCount Number of presets.
	 */
	public void allocate(int presetCount) {
		presetInfo = new PresetInfo[presetCount];
	}

	/**
	 * Start saving of a number of presets. 
	 * @param presetCount Number of presets to save.
	 */
	public void startSave(int presetCount) {
		// A second call while busy keeps the running index, so an ongoing save or load is not
		// restarted.
		if (!busy) {
			busy = true;
			saving = true;
			index = 0;
		}
	}

	/**
	 * Offer one preset for saving. Call this subsequently with info for all presets.
	 * Then call finishSave().
	 * @param pi The preset info.
	 * @return The index of the next missing preset or a negative number when all presets are collected. 
	 */
	public int offer(PresetInfo pi) {
		// Requires allocate to have been called first; presetInfo is null until then. Calls with
		// index -1 or past the end are ignored.
		if (index>=0 && index<presetInfo.length) {
			presetInfo[index++]= pi;
		}
		// With three presets the calls return 1, 2 and then -1. Presets.onGetPresetInfoResult
		// treats any value that is not positive as completion.
		if (index >= presetInfo.length) index = -1;
		return index;
	}

	public void finishSave() {
		try {
			File f = saveToXspf();
			presetsActivity.postMessage(presetsActivity.getString(R.string.presets_saved_to,f.getAbsolutePath()));
			Log.i(LOG_TAG, "Presets saved to " + f.getAbsolutePath());
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			presetsActivity.postMessage(presetsActivity.getString(R.string.presets_save_error, e.toString()));
		}
		// Cleared even when writing fails, so a later save or load can still begin.
		busy = false;
		saving = false;
	}

	public String[] listFiles() {
		String[] files = getDirectory().list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".xspf");
			}
		});
		return files;
	}

	public void startLoad() {
		if (!busy) {
			busy = true;
			try {
				// On failure presetInfo keeps its previous contents and busy is cleared; next()
				// may then hand out entries from that earlier array.
				this.presetInfo = loadFromXspf();
				index = 0;
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				presetsActivity.postMessage(presetsActivity.getString(R.string.presets_load_error, e.toString()));
				busy = false;
			}
		}
	}

	public PresetInfo next() {
		return (presetInfo != null && index >= 0 && index < presetInfo.length) ? presetInfo[index++] : null;
	}

	public void cancelLoad() {
		// Moving index to the end makes next() return null, which ends the set-preset chain in
		// Presets. A save that is collecting presets goes on.
		if (presetInfo != null && !saving) index = presetInfo.length;
	}

	public void finishLoad() {
		busy = false;
	}

	private File saveToXspf() throws IllegalArgumentException, IllegalStateException, IOException {
		File f = new File(getDirectory(), filename);
		Log.i(LOG_TAG, "Saving presets to " + f.getAbsolutePath());
		FileOutputStream fos = new FileOutputStream(f);
		try {
			XmlSerializer ser = Xml.newSerializer();
			ser.setOutput(fos,"UTF-8");
			// Places playlist in the default XSPF namespace. Child tags are written with a null
			// namespace and so take no prefix.
			ser.setPrefix("",XSPF_NAMESPACE);
			ser.startTag(XSPF_NAMESPACE, "playlist")
			.attribute(null, "version", "1");
			ser.text("\r\n  ").startTag(null, "trackList");
			// Entries that are null or have no URL are skipped by writeTrack, so a file may hold
			// fewer tracks than presets.
			for (PresetInfo pi : presetInfo)
				writeTrack(ser, pi);
			ser.text("\r\n  ").endTag(null, "trackList");
			ser.text("\r\n").endTag(XSPF_NAMESPACE, "playlist");
			ser.endDocument();
			return f;
		} finally {
			fos.close();
		}
	}

	private void writeTrack(XmlSerializer ser, PresetInfo pi) throws IllegalArgumentException, IllegalStateException, IOException {
		if (pi == null || TextUtils.isEmpty(pi.url))
			return;
		ser.text("\r\n    ").startTag(null, "track");
		ser.text("\r\n      ").startTag(null, "title").text(pi.name).endTag(null, "title");
		ser.text("\r\n      ").startTag(null, "annotation").text(pi.preset).endTag(null, "annotation");
		ser.text("\r\n      ").startTag(null, "location").text(pi.url).endTag(null, "location");
		ser.text("\r\n    ").endTag(null, "track");
	}

	private PresetInfo[] loadFromXspf() throws IOException, XmlPullParserException {
		File f = new File(getDirectory(), filename);
		Log.i(LOG_TAG, "Loading presets from " + f.getAbsolutePath());
		FileInputStream ins = new FileInputStream(f);
		LinkedList<PresetInfo> trackList = new LinkedList<PresetInfo>();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			// A null encoding lets the parser work out the charset from the document.
			xpp.setInput(ins, null);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if ("track".equals(name))
						readTrack(xpp, trackList);
				}
				eventType = xpp.next();
			}
		} finally {
			ins.close();
		}
		return trackList.toArray(new PresetInfo[trackList.size()]);
	}

	/**
	 * Reads children until the matching track end tag. A track is kept only when its title,
	 * annotation and location are all non-empty.
	 */
	private void readTrack(XmlPullParser xpp, LinkedList<PresetInfo> trackList) throws XmlPullParserException, IOException {
		// parser's position at track start tag
		int eventType = xpp.getEventType();
		PresetInfo pi = new PresetInfo();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = xpp.getName();
				if ("title".equals(tagName))
					pi.name = getElementText(xpp);
				else if ("annotation".equals(tagName))
					pi.preset = getElementText(xpp);
				else if ("location".equals(tagName))
					pi.url = getElementText(xpp);
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("track".equals(xpp.getName())) {
					Log.d(LOG_TAG, pi.toString());
					if (!TextUtils.isEmpty(pi.url) && !TextUtils.isEmpty(pi.preset) && !TextUtils.isEmpty(pi.name))
						trackList.add(pi);
					return;
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Joins consecutive TEXT events and trims the result. It stops at the first non-text event,
	 * which is consumed, so nested markup cuts the text short.
	 */
	private String getElementText(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// parser's position at start tag
		StringBuilder sb = new StringBuilder();
		int eventType = xpp.next();
		while (eventType == XmlPullParser.TEXT) {
			sb.append(xpp.getText());
			eventType = xpp.next();
		}
		return sb.toString().trim();
	}

	/**
	 * Get xspf directory: the app's external files directory, or the
	 * internal files directory if external storage is not available.
	 * @return Directory in which to store xspf.
	 */
	private File getDirectory() {
		File dir = presetsActivity.getExternalFilesDir(null);
		if(dir==null) dir = presetsActivity.getFilesDir();
		return dir;
	}

}
