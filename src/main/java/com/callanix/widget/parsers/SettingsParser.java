/*
 * Reads the whole asset file into memory, parses it as one JSON object and puts each top-level key
 * into the Constants singleton as text. loadSettings must run before any code reads these keys
 * from Constants. An error in opening, reading or parsing is thrown to the caller.
 */
package com.callanix.widget.parsers;

import android.content.Context;

import com.callanix.widget.helpers.Constants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads the settings shipped in assets/settings.json (a flat JSON object) into Constants.
 */
public class SettingsParser
{
    private static final String SETTINGS_FILE = "settings.json";

    private Context context;

    public SettingsParser(Context context)
    {
        this.context = context;
    }

    public void loadSettings() throws Exception
    {
        InputStream is = context.getAssets().open(SETTINGS_FILE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 only at the end of the stream, and count may be less than 1024, so only
        // count bytes are copied each time.
        while ((count = is.read(buffer)) != -1)
            baos.write(buffer, 0, count);
        is.close();

        // The text is decoded only once all bytes are in, so a multi-byte character split across
        // two reads is still decoded whole.
        JSONObject settings = new JSONObject(baos.toString("UTF-8"));
        Iterator<String> keys = settings.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Constants.getInstance().putValue(key, settings.getString(key));
        }
    }
}
