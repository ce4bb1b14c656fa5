/*
 * Fetches current weather for the city saved under "designcity" and stores the result in
 * preferences. Either constructor starts the background task immediately, so creating the helper
 * is what triggers a refresh. The network call and JSON parsing run off the main thread in
 * doInBackground. onPostExecute then writes the icon, the raw temperature and a formatted
 * temperature string in the chosen scale, or placeholder values when nothing was fetched, and
 * notifies the optional listener.
 */
package com.callanix.widget.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.callanix.widget.R;
import com.callanix.widget.models.Weather;
import com.callanix.widget.parsers.JSONWeatherParser;

import org.json.JSONException;

public class WeatherAsyncTaskHelper
{
    public Context context;
    RefreshInterface mListener = null;


    /**
     * Called from onPostExecute after the preferences are written, including when the no-data
     * placeholders were stored; it is not called when a result came back without a location.
     */
    public interface RefreshInterface
    {
        void OnRefreshFinish(Context context);
    }

    public WeatherAsyncTaskHelper(Context context)
    {
        this.context = context;
        mListener = null;
        new JSONWeatherTask().execute(PreferencesManager.getInstance(context).getStringValue("designcity", ""));
    }

    public WeatherAsyncTaskHelper(Context context, RefreshInterface listener)
    {
        this.context = context;
        this.mListener = listener;
        new JSONWeatherTask().execute(PreferencesManager.getInstance(context).getStringValue("designcity", ""));
    }

    public class JSONWeatherTask extends AsyncTask<String, Void, Weather>
    {

        @Override
        protected Weather doInBackground(String... params)
        {
            Weather weather = null;

            try
            {
                // When offline, the request is skipped and null is returned, which onPostExecute
                // treats the same as a failed fetch.
                if (isOnline(context))
                {
                    WeatherHttpClient weatherHttpClient = new WeatherHttpClient();
                    // Any exception from the request or the parsing is caught below and leaves
                    // weather null.
                    String data = weatherHttpClient.getWeatherData(params[0]);
                    weather = JSONWeatherParser.getWeather(data);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return weather;
        }

        @Override
        protected void onPostExecute(Weather weather)
        {
            super.onPostExecute(weather);
            try
            {
                if (weather != null)
                {
                    // A result without a location is dropped, with no preference changes and no
                    // listener call.
                    if (weather.location != null)
                    {
                        PreferencesManager.getInstance(context).setStringValue("designtempicon", "_" + weather.currentCondition.getIcon());
                        // The raw temperature is kept as a float. The display string below is
                        // built from the same value and truncated toward zero by the int cast, so
                        // a converted 20.7 becomes "20°C".
                        PreferencesManager.getInstance(context).setFloatValue("designtempvaluefloat", weather.temperature.getTemp());

                        // Scale comparisons ignore case and default to C; any value other than C
                        // or K falls through to Fahrenheit.
                        if (PreferencesManager.getInstance(context).getStringValue("designtempscale", "C").equalsIgnoreCase("C"))
                        {
                            PreferencesManager.getInstance(context).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToCelsius(weather.temperature.getTemp())) + "°C");
                        }
                        else if (PreferencesManager.getInstance(context).getStringValue("designtempscale", "C").equalsIgnoreCase("K"))
                        {
                            PreferencesManager.getInstance(context).setStringValue("designtempvalue", String.valueOf((int) weather.temperature.getTemp()) + "°K");
                        }
                        else
                        {
                            PreferencesManager.getInstance(context).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToFahrenheit(weather.temperature.getTemp())) + "°F");
                        }
                        if (mListener != null)
                        {
                            mListener.OnRefreshFinish(context);
                        }
                    }
                }
                else
                {
                    // With no result, the temperature text becomes the noDataValue resource and
                    // the icon key is cleared.
                    PreferencesManager.getInstance(context).setStringValue("designtempvalue", context.getString(R.string.noDataValue));
                    PreferencesManager.getInstance(context).setStringValue("designtempicon", "");
                    if (mListener != null)
                    {
                        mListener.OnRefreshFinish(context);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
    }


    /**
     * this method to check if the network available or not
     */
    public boolean isOnline(Context context)
    {
        boolean isOnline = false;
        // A network that is still connecting counts as online, so a request may start before the
        // link is fully up.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            isOnline = true;
        }
        else
        {
            isOnline = false;
        }
        return isOnline;
    }
}
