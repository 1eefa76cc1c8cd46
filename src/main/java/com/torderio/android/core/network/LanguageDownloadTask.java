/*
 * Fetches a JSON object from the given URL off the main thread and stores each entry as a
 * key-to-text pair under the language code. Back on the main thread, a successful download marked
 * first also sets and saves that code as the session's language. Any failure is logged and leaves
 * both the store and the session untouched.
 */
package com.torderio.android.core.network;

import android.app.Activity;
import android.os.AsyncTask;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.Session;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads a language's strings (a JSON object of key and text) and stores them for
 * {@link DaoManager#getStringByKey}; the first language becomes the session's language.
 */
public class LanguageDownloadTask extends AsyncTask<String, Void, Boolean> {
    private final Activity activity;
    private final String languageCode;
    private final boolean first;

    public LanguageDownloadTask(Activity activity, String languageCode, boolean first) {
        this.activity = activity;
        this.languageCode = languageCode;
        this.first = first;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only urls[0] is read; further URLs passed to execute are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                // Runs after the stream is closed, whether reading succeeded or threw.
                connection.disconnect();
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            Map<String, String> strings = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Non-string values, such as numbers, come back as their text.
                strings.put(key, json.getString(key));
            }
            // Stored only after every entry has been parsed, so a bad response adds nothing.
            DaoManager.getInstance(activity).addStrings(languageCode, strings);
            return true;
        } catch (Exception e) {
            Logger.log("Language " + languageCode + " download error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // downloaded is false after any error, so a failed first language leaves the session's
        // language as it was.
        if (downloaded && first) {
            Session session = Session.getInstance().init(activity);
            session.setLanguage(languageCode);
            session.save();
        }
    }
}
