package de.selvolia.android.rokucontrol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AdapterView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

/**
 * Small helpers shared by the screens, the device link and the Last.fm link.
 */
public class Util {

	/**
	 * Key for decode and encode. It holds no key: the texts go out as they stand.
	 */
	static final String munzel = "";

	/**
	 * Text worth showing: not empty and not an http URL.
	 */
	public static boolean isName(String s) {
		return s != null && s.length() > 0 && !isHttpUrl(s);
	}

	public static boolean isHttpUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/**
	 * A screen title from the filter texts joined by " - "; empty for no filters.
	 */
	public static String makeTitle(List<BrowseFilter> browseFilters) {
		StringBuilder sb = new StringBuilder();
		if (browseFilters != null) {
			for (BrowseFilter bf : browseFilters) {
				if (bf.hasFilterString()) {
					if (sb.length() > 0) {
						sb.append(" - ");
					}
					sb.append(bf.getFilterString());
				}
			}
		}
		return sb.toString();
	}

	public static boolean isItemVisible(AdapterView<?> view, int position) {
		return position >= view.getFirstVisiblePosition() && position <= view.getLastVisiblePosition();
	}

	/**
	 * Fetches a bitmap over HTTP; null on any failure.
	 */
	public static Bitmap loadImage(String urlStr) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
			try {
				con.setConnectTimeout(5000);
				con.setReadTimeout(10000);
				InputStream in = con.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "h:mm:ss" or "m:ss" to seconds; 0 for null or malformed text.
	 */
	public static int parseTimeString(String time) {
		int seconds = 0;
		if (time != null) {
			try {
				for (String part : time.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				seconds = 0;
			}
		}
		return seconds;
	}

	/**
	 * Lower-case hex of the md5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands the text back unchanged.
	 */
	public static String decode(String s, String key) {
		return s;
	}

	/**
	 * Hands the text back unchanged.
	 */
	public static String encode(String s, String key) {
		return s;
	}
}
