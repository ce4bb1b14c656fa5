package com.callanix.widget.helpers;

public class TemperatureScalesConverter
{
    /**
     * Float arithmetic throughout, so 293.15 K gives exactly 20 and the callers' (int) cast keeps
     * it.
     */
    public static float kelvinToCelsius(float kelvin)
    {
        return kelvin - 273.15f;
    }

    public static float kelvinToFahrenheit(float kelvin)
    {
        return kelvinToCelsius(kelvin) * 9f / 5f + 32f;
    }
}
