/*
 * Tests JSONWeatherParser.getWeather on three inputs: a full answer must land in the location,
 * condition, temperature, clouds and wind fields; an answer with only a code and a message must
 * leave location null; and text that is not JSON must raise JSONException.
 */
package com.callanix.widget.parsers;

import com.callanix.widget.models.Weather;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JSONWeatherParserTest
{
    @Test
    public void readsFullAnswer() throws Exception
    {
        // Every value is distinct, so a field read from the wrong key would fail its own
        // assertion.
        Weather weather = JSONWeatherParser.getWeather("{\"weather\":[{\"description\":\"mist\",\"icon\":\"50n\"}],"
                + "\"main\":{\"temp\":280.5,\"pressure\":1002,\"humidity\":93},\"wind\":{\"speed\":1.5},\"clouds\":{\"all\":100},"
                + "\"sys\":{\"country\":\"FR\",\"sunrise\":1718078000,\"sunset\":1718135000},\"name\":\"Paris\",\"cod\":200}");

        assertEquals("Paris", weather.location.getCity());
        assertEquals("FR", weather.location.getCountry());
        assertEquals(1718078000L, weather.location.getSunrise());
        assertEquals(1718135000L, weather.location.getSunset());
        assertEquals("mist", weather.currentCondition.getDescr());
        assertEquals("50n", weather.currentCondition.getIcon());
        assertEquals(1002, weather.currentCondition.getPressure());
        assertEquals(93, weather.currentCondition.getHumidity());
        // A delta of 0 holds because 280.5 and 1.5 are exact in float. The temperature must come
        // back as given, with no unit conversion.
        assertEquals(280.5f, weather.temperature.getTemp(), 0);
        assertEquals(100, weather.clouds.getPerc());
        assertEquals(1.5f, weather.wind.getSpeed(), 0);
    }

    @Test
    public void answerWithoutCityLeavesLocationNull() throws Exception
    {
        // Here cod is a string and there is no name or sys object; the parser must return a
        // Weather rather than throw.
        assertNull(JSONWeatherParser.getWeather("{\"cod\":\"404\",\"message\":\"city not found\"}").location);
    }

    @Test(expected = JSONException.class)
    public void textThatIsNoJsonIsRefused() throws Exception
    {
        // The test passes only if this call throws the JSONException named in the annotation.
        JSONWeatherParser.getWeather("<html>Bad Gateway</html>");
    }
}
