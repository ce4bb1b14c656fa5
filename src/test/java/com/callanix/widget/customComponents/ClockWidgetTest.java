/*
 * Robolectric tests of ClockWidget as a placed home-screen widget: placing it must start
 * UpdateService and draw the design stored in the preferences, time broadcasts must redraw it, the
 * half-hour tick and the refresh button must store fetched weather, and taps must open
 * MainActivity. Before each test, placeWidget pins the clock to 10:10 UTC, places one widget and
 * drives the started service by hand. Every check reads the views the shadow widget manager last
 * holds for that widget id. tearDown destroys the service and then stops WeatherStandIn.
 */
package com.callanix.widget.customComponents;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.callanix.widget.MainActivity;
import com.callanix.widget.R;
import com.callanix.widget.WeatherStandIn;
import com.callanix.widget.helpers.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockWidgetTest.WidgetManagerShadow.class)
public class ClockWidgetTest
{
    /** Robolectric drops updateAppWidget(ComponentName, views); the home screen applies it to every placed widget. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManagerShadow extends ShadowAppWidgetManager
    {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views)
        {
            // Forwards the provider-wide update to the ids the shadow holds for this provider, so
            // getViewFor(widgetId) shows what the widget pushed.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * 10 × 3,600,000 ms + 10 × 60,000 ms = 36,600,000 ms after the epoch, which is 10:10 only
     * because placeWidget also sets the default zone to UTC.
     */
    private static final long TEN_PAST_TEN = 10 * 3600_000L + 10 * 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private WeatherStandIn standIn;
    private ServiceController<ClockWidget.UpdateService> service;
    private int widgetId;

    @Before
    public void placeWidget() throws Exception
    {
        standIn = new WeatherStandIn();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(TEN_PAST_TEN);
        // Placing the widget must start UpdateService; the next line takes that intent from the
        // started-service queue and checks its class.
        widgetId = widgets.createWidget(ClockWidget.class, R.layout.design_1_layout_n);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClockWidget.UpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so one is built from that same
        // intent and taken through onCreate and onStartCommand (flags 0, start id 1).
        service = Robolectric.buildService(ClockWidget.UpdateService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown()
    {
        service.destroy();
        standIn.stop();
    }

    private View view(int id)
    {
        // Returns the views last applied to widgetId, so each lookup reflects the most recent
        // update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private int resource(int id)
    {
        // Gives the drawable resource id the ImageView was built from, or -1 when its drawable did
        // not come from a resource id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedWidgetDrawsChosenDesignAndRedrawsOnTimeChanges() throws Exception
    {
        assertTrue(prefs.getBooleanValue("widgetactive", false));
        assertEquals("appFont.ttf", prefs.getStringValue("fontName", ""));
        assertEquals(R.drawable.design1_bg, resource(R.id.bgID));
        assertEquals(R.drawable.light_01d, resource(R.id.imageWeather));
        assertEquals(R.drawable.light_refresh, resource(R.id.imageRefresh));
        // These three only need some drawable to be set, so the test checks presence and not a
        // resource id.
        for (int id : new int[]{R.id.timeI, R.id.dateI, R.id.tempI})
            assertNotNull(((ImageView) view(id)).getDrawable());

        // a design with a colour mask, and no weather icon stored
        prefs.setStringValue("designBGPrefix", "design4");
        prefs.setStringValue("designColorMaxPrefix", "#FF9800");
        prefs.setStringValue("designtempicon", "");
        // Idling the main looper delivers the broadcast before the asserts; the same pattern is
        // used after each later broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.design4_bg, resource(R.id.bgID));
        // An empty stored icon must hide the weather image rather than leave the old one showing.
        assertEquals(View.INVISIBLE, view(R.id.imageWeather).getVisibility());
        assertEquals(-1, resource(R.id.InfoImage));

        String[] actions = {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED};
        for (int i = 0; i < actions.length; i++)
        {
            prefs.setStringValue("designBGPrefix", "design" + (i + 1));
            app.sendBroadcast(new Intent(actions[i]));
            shadowOf(getMainLooper()).idle();
            // The expected id assumes design1_bg, design2_bg and design3_bg have consecutive R
            // ids; for example, i = 2 sends DATE_CHANGED with "design3" stored and expects
            // design1_bg + 2. The action name is the failure message.
            assertEquals(actions[i], R.drawable.design1_bg + i, resource(R.id.bgID));
        }

        // on the half hour the weather of the saved city is fetched
        prefs.setStringValue("designcity", "Cairo");
        // 10:10 plus 20 × 60,000 ms is 10:30, the half hour, so the next tick must fetch weather
        // for "Cairo".
        SystemClock.setCurrentTimeMillis(TEN_PAST_TEN + 20 * 60_000L);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        WeatherStandIn.waitFor(() -> "32°C".equals(prefs.getStringValue("designtempvalue", "")));

        // DISABLED goes straight to a new provider instance instead of a broadcast, so no looper
        // idle is needed. The provider must clear widgetactive and stop UpdateService.
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBooleanValue("widgetactive", true));
        assertEquals(ClockWidget.UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refreshButtonFetchesSavedCityWeather() throws Exception
    {
        prefs.setStringValue("designcity", "Oslo");
        prefs.setStringValue("designtempscale", "F");
        view(R.id.imageRefresh).performClick();
        // With scale "F" the stored value must carry °F, and the stored icon keeps its leading
        // underscore ("_13n").
        WeatherStandIn.waitFor(() -> "23°F".equals(prefs.getStringValue("designtempvalue", "")));
        assertEquals("_13n", prefs.getStringValue("designtempicon", ""));
        assertEquals(ClockWidget.UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A null active network means no connection, so the second refresh must store noDataValue.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(R.id.imageRefresh).performClick();
        WeatherStandIn.waitFor(() -> app.getString(R.string.noDataValue).equals(prefs.getStringValue("designtempvalue", "")));
        // The default "x" proves that the icon key was set to "" and not left unset.
        assertEquals("", prefs.getStringValue("designtempicon", "x"));
    }

    @Test
    public void tappingWidgetOpensMainScreen()
    {
        for (int id : new int[]{R.id.timeI, R.id.dateI, R.id.tempI, R.id.imageWeather, R.id.InfoImage})
        {
            view(id).performClick();
            // Each click must start exactly one activity, because getNextStartedActivity takes one
            // intent from the queue per loop turn.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
