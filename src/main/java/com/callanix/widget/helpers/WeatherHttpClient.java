/*
 * Downloads current weather text and condition icons over plain HTTP from the OpenWeatherMap
 * endpoints. getWeatherData builds a query URL from the encoded city name and an API key picked at
 * random from a shared list. populateAndShuffleAPIKeys fills and shuffles that list once into
 * Constants.APIKeys, and the response is then read line by line. getImage fetches the icon bytes
 * for a given code. Both methods print and swallow every error, and close the stream and
 * connection in finally blocks.
 */
package com.callanix.widget.helpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class WeatherHttpClient
{
    private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?q=";
    private static String IMG_URL = "http://openweathermap.org/img/w/";

    public String getWeatherData(String location)
    {
        HttpURLConnection con = null;
        InputStream is = null;
        StringBuffer buffer = null;
        try
        {
            // The index range 0 to 31 matches the 32 keys added below, and the list is shuffled
            // once, so the key used varies across calls.
            int rnd = new Random().nextInt(32); //to get only one api from 0 to 31
            // This must run before the get below, because APIKeys starts out null in Constants.
            populateAndShuffleAPIKeys();
            // URLEncoder turns spaces into "+"; replacing them gives path-style encoding, so "New
            // York" becomes "New%20York".
            location = URLEncoder.encode(location, "UTF-8").replace("+", "%20");
            con = (HttpURLConnection) (new URL(BASE_URL + location + "&APPID=" + Constants.APIKeys.get(rnd))).openConnection();

            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            // Only the connect timeout is set, at 70 seconds; no read timeout is set here.
            con.setConnectTimeout(70000);
            con.connect();


            buffer = new StringBuffer();
            is = con.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();
            return buffer.toString();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            try
            {
                // is or con may still be null if the failure came early; the resulting exception
                // is swallowed by the empty catch.
                is.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                con.disconnect();
            }
            catch (Throwable t)
            {
            }

        }

        // on failure, whatever was read so far is returned
        return buffer == null ? null : buffer.toString();

    }


    /**
     * The code is appended unencoded to the icon base URL; the whole body is returned as bytes, or
     * null on any error.
     */
    public byte[] getImage(String code)
    {
        HttpURLConnection con = null;
        InputStream is = null;
        try
        {
            con = (HttpURLConnection) (new URL(IMG_URL + code)).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.connect();

            is = con.getInputStream();

            byte[] buffer = new byte[1024];

            // Read bytes to the Buffer until there is nothing more to read(-1).
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count;
            // Each read fills up to 1024 bytes, but count may be smaller, so only that many bytes
            // are written.
            while ((count = is.read(buffer)) != -1)
                baos.write(buffer, 0, count);

            return baos.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                con.disconnect();
            }
            catch (Throwable t)
            {
            }

        }

        return null;
    }


    /**
     * The list is filled only while it is null, so the keys are shuffled once per process and
     * later calls do nothing.
     */
    public void populateAndShuffleAPIKeys()
    {
        if (Constants.APIKeys == null)
        {
            Constants.APIKeys = new ArrayList();
            ///////// API KEYS (32 keys, one is picked at random) //////////
            Constants.APIKeys.add("YOUR_API_KEY_01");
            Constants.APIKeys.add("YOUR_API_KEY_02");
            Constants.APIKeys.add("YOUR_API_KEY_03");
            Constants.APIKeys.add("YOUR_API_KEY_04");
            Constants.APIKeys.add("YOUR_API_KEY_05");
            Constants.APIKeys.add("YOUR_API_KEY_06");
            Constants.APIKeys.add("YOUR_API_KEY_07");
            Constants.APIKeys.add("YOUR_API_KEY_08");
            Constants.APIKeys.add("YOUR_API_KEY_09");
            Constants.APIKeys.add("YOUR_API_KEY_10");
            Constants.APIKeys.add("YOUR_API_KEY_11");
            Constants.APIKeys.add("YOUR_API_KEY_12");
            Constants.APIKeys.add("YOUR_API_KEY_13");
            Constants.APIKeys.add("YOUR_API_KEY_14");
            Constants.APIKeys.add("YOUR_API_KEY_15");
            Constants.APIKeys.add("YOUR_API_KEY_16");
            Constants.APIKeys.add("YOUR_API_KEY_17");
            Constants.APIKeys.add("YOUR_API_KEY_18");
            Constants.APIKeys.add("YOUR_API_KEY_19");
            Constants.APIKeys.add("YOUR_API_KEY_20");
            Constants.APIKeys.add("YOUR_API_KEY_21");
            Constants.APIKeys.add("YOUR_API_KEY_22");
            Constants.APIKeys.add("YOUR_API_KEY_23");
            Constants.APIKeys.add("YOUR_API_KEY_24");
            Constants.APIKeys.add("YOUR_API_KEY_25");
            Constants.APIKeys.add("YOUR_API_KEY_26");
            Constants.APIKeys.add("YOUR_API_KEY_27");
            Constants.APIKeys.add("YOUR_API_KEY_28");
            Constants.APIKeys.add("YOUR_API_KEY_29");
            Constants.APIKeys.add("YOUR_API_KEY_30");
            Constants.APIKeys.add("YOUR_API_KEY_31");
            Constants.APIKeys.add("YOUR_API_KEY_32");
            ////////////////////////////////////////////////////////////////////
            Collections.shuffle(Constants.APIKeys);
        }
    }

}
