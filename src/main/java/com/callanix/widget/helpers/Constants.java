package com.callanix.widget.helpers;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants
{
    public static ArrayList<String> APIKeys = null;

    public static int timeToNextDesignInSeconds;

    public static boolean haveAssetsCategories = false;


    private static Constants ourInstance = null;

    /**
     * Return the singleton instance of this class
     */
    public static Constants getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new Constants();
        }

        return ourInstance;
    }

    /**
     * this Hashmap store key-value settings in general form
     */
    HashMap<String, String> settings = new HashMap<>();

    private Constants()
    {

    }


    /**
     * Insert the given value in key-value structure
     */
    public boolean putValue(String key, String value)
    {
        boolean result = false;
        try
        {
            settings.put(key, value);
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * return the desired value of the given key
     */
    public String getValue(String key)
    {
        return settings.get(key);
    }

}
