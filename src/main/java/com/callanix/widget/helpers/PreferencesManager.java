/*
 * Every getInstance call wraps the one private preferences file in a new object with typed get and
 * set pairs, so values written through one wrapper are read through any other. Each setter opens
 * its own editor and calls apply. The new value is readable at once in this process, while the
 * disk write finishes in the background. A getter returns the given default only when the key is
 * absent.
 */
package com.callanix.widget.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings kept in one SharedPreferences file, so both screens, the widget and its
 * service read and write the same values.
 */
public class PreferencesManager
{
    private static final String PREFERENCES_NAME = "PreferencesManager";

    private SharedPreferences preferences;

    public static PreferencesManager getInstance(Context context)
    {
        // MODE_PRIVATE lets only this app read the file. Every wrapper keeps nothing but this
        // handle, so building many of them costs little.
        return new PreferencesManager(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    private PreferencesManager(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public boolean isContain(String key)
    {
        return preferences.contains(key);
    }

    public String getStringValue(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public void setStringValue(String key, String value)
    {
        // apply reports no write failure to the caller, and a later getStringValue in the same
        // process already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public int getIntValue(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public float getFloatValue(String key, float defaultValue)
    {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloatValue(String key, float value)
    {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }
}
