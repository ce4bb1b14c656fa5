package com.callanix.widget;

import java.io.File;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the weather stand-in on a free port, with the JVM's http proxy pointed at it, and
 * a wait for the app's background fetches.
 */
public class WeatherStandIn
{
    private final WeatherServer server;

    public WeatherStandIn() throws Exception
    {
        server = new WeatherServer(0, new File("src/main/res/drawable"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    public void stop()
    {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Runs the main looper's due work until the condition holds (10 s at most, counted in sleeps:
     * the app's packages run on Robolectric's clock).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
