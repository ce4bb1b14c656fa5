/*
 * Turns one answer text into a Weather in a single pass. The name check comes first. Only after it
 * are the sys, weather, main, clouds and wind parts read, each with the throwing get methods, so a
 * named answer that lacks any of them raises JSONException and the partly filled object is
 * dropped.
 */
package com.callanix.widget.parsers;

import com.callanix.widget.models.Weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the weather service's current-weather answer. An answer without a city name (the
 * service's "city not found") gives a Weather whose location is null.
 */
public class JSONWeatherParser
{
    public static Weather getWeather(String data) throws JSONException
    {
        JSONObject jObj = new JSONObject(data);
        Weather weather = new Weather();
        if (!jObj.has("name"))
        {
            return weather;
        }

        JSONObject sysObj = jObj.getJSONObject("sys");
        weather.location = new Weather.Location(jObj.getString("name"), sysObj.getString("country"), sysObj.getLong("sunrise"), sysObj.getLong("sunset"));

        // Only the first element of the weather array is read; an empty array throws
        // JSONException.
        JSONObject weatherObj = jObj.getJSONArray("weather").getJSONObject(0);
        JSONObject mainObj = jObj.getJSONObject("main");
        weather.currentCondition = new Weather.CurrentCondition(weatherObj.getString("icon"), weatherObj.getString("description"), mainObj.getInt("pressure"), mainObj.getInt("humidity"));
        weather.temperature = new Weather.Temperature((float) mainObj.getDouble("temp"));
        weather.clouds = new Weather.Clouds(jObj.getJSONObject("clouds").getInt("all"));
        weather.wind = new Weather.Wind((float) jObj.getJSONObject("wind").getDouble("speed"));
        return weather;
    }
}
