/*
 * Holds one parsed current-weather answer in five public parts, each an immutable value class
 * filled once through its constructor and read through getters. JSONWeatherParser builds location
 * first and then the other four in the same call. Either all five end up set, or the answer had no
 * name and none of them are set, so a non-null location tells that the rest are present. Values
 * keep the answer's units, with temperature still in Kelvin for TemperatureScalesConverter.
 */
package com.callanix.widget.models;

/**
 * Current weather of one city, as the weather service answers it. location stays null when the
 * answer names no city.
 */
public class Weather
{
    public Location location;
    public CurrentCondition currentCondition;
    public Temperature temperature;
    public Clouds clouds;
    public Wind wind;

    public static class Location
    {
        private String city;
        private String country;
        /**
         * To build a java.util.Date, multiply by 1000 first, as MainActivityTest's time helper
         * does.
         */
        private long sunrise;
        private long sunset;

        /**
         * sunrise and sunset in Unix seconds
         */
        public Location(String city, String country, long sunrise, long sunset)
        {
            this.city = city;
            this.country = country;
            this.sunrise = sunrise;
            this.sunset = sunset;
        }

        public String getCity()
        {
            return city;
        }

        public String getCountry()
        {
            return country;
        }

        public long getSunrise()
        {
            return sunrise;
        }

        public long getSunset()
        {
            return sunset;
        }
    }

    public static class CurrentCondition
    {
        private String icon;
        private String descr;
        /**
         * The parser reads pressure and humidity with getInt, so both are whole numbers, shown in
         * the test table as 1008 hpa and 87 %.
         */
        private int pressure;
        private int humidity;

        public CurrentCondition(String icon, String descr, int pressure, int humidity)
        {
            this.icon = icon;
            this.descr = descr;
            this.pressure = pressure;
            this.humidity = humidity;
        }

        public String getIcon()
        {
            return icon;
        }

        public String getDescr()
        {
            return descr;
        }

        public int getPressure()
        {
            return pressure;
        }

        public int getHumidity()
        {
            return humidity;
        }
    }

    public static class Temperature
    {
        /**
         * The parser narrows the JSON double to float, so the 285.4 of the London answer is read
         * back as 285.4f.
         */
        private float temp;

        /**
         * temp in Kelvin
         */
        public Temperature(float temp)
        {
            this.temp = temp;
        }

        public float getTemp()
        {
            return temp;
        }
    }

    public static class Clouds
    {
        /**
         * Taken from the answer's clouds.all; the test table shows it as 90 %.
         */
        private int perc;

        public Clouds(int perc)
        {
            this.perc = perc;
        }

        public int getPerc()
        {
            return perc;
        }
    }

    public static class Wind
    {
        /**
         * Narrowed from the answer's wind.speed double; the test table shows it as 5.1 mps.
         */
        private float speed;

        public Wind(float speed)
        {
            this.speed = speed;
        }

        public float getSpeed()
        {
            return speed;
        }
    }
}
