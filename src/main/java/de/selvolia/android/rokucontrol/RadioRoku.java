/*
 * Sends a favorites command to a web service as an HTTP GET and turns the reply body into an int.
 * sendCommand builds the query URL, sets five-second timeouts and a fixed User-Agent, and passes
 * the connection to readResponse only on HTTP 200. Every other outcome that doesn't throw yields
 * -1.
 */
package de.selvolia.android.rokucontrol;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class RadioRoku {

    private static final String LOG_TAG = "rokucontrol.RadioRoku";

    public int sendCommand(String op, int uri_id, String mac) throws IOException {
        int result = -1;
        // A system property can override the base URL. Locale.US keeps the number in ASCII digits,
        // e.g. op "add" and uri_id 42 give "...favorites.php?add=42&mac=...".
        String request = String.format(Locale.US, "%s?%s=%d&mac=%s", System.getProperty("rokucontrol.favorites.url", "http://www.radioroku.com/services/favorites.php"), op, uri_id, mac);
        Log.d(LOG_TAG, "sending request: " + request);
        URL url = new URL(request);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        try {
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.addRequestProperty("User-Agent", "Roku SoundBridge/3.0");
            int responseCode = con.getResponseCode();
            Log.d(LOG_TAG, "responseCode: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = readResponse(con);
            }
        }
        finally {
            try {
                con.disconnect();
            }
            catch (Exception ignore) {
            }
        }
        return result;
    }

    private int readResponse(HttpURLConnection con) throws IOException {
        byte[] buffer = new byte[100];
        LimitInputStream in = new LimitInputStream(con.getInputStream(), 100L);
        try {
            // A single read fills at most the 100-byte buffer. On an empty body len is -1, so the
            // String constructor throws, and this ends in -1 like a non-numeric reply.
            int len = in.read(buffer);
            String res = new String(buffer, 0, len);
            Log.d(LOG_TAG, "response: " + res);
            return Integer.parseInt(res);
        }
        catch (RuntimeException e) {
            return -1;
        }
        finally {
            in.close();
        }
    }

}
