/*
 * Checks WeatherHttpClient.getImage while WeatherStandIn runs: a known icon code must return
 * exactly the bytes of the dark_10d drawable file, and an unknown code must return null.
 */
package com.callanix.widget.helpers;

import com.callanix.widget.WeatherStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WeatherHttpClientTest
{
    @Test
    public void getImageFetchesIconByCode() throws Exception
    {
        WeatherStandIn standIn = new WeatherStandIn();
        try
        {
            WeatherHttpClient client = new WeatherHttpClient();
            // The path is relative, so it resolves against the module directory as the working
            // directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/dark_10d.png")), client.getImage("10d"));
            assertNull(client.getImage("99x"));
        }
        finally
        {
            // Runs in finally, so the server stops even when an assertion fails.
            standIn.stop();
        }
    }
}
