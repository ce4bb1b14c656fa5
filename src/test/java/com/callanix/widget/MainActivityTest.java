/*
 * Runs MainActivity under Robolectric against the local weather server that WeatherStandIn starts.
 * Cities are typed into cityEditText, then the info text, the data table and the values stored
 * through PreferencesManager are read back. setUp starts a new server for each test and tearDown
 * stops it, and waitForLoad lets background lookups end before any assert. The tests cover the
 * opening state, lookups by Done and by refresh, error messages, a saved city, the scale buttons,
 * the widget update sent on pause and the back key.
 */
package com.callanix.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private WeatherStandIn standIn;
    private PreferencesManager prefs;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        standIn = new WeatherStandIn();
        prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        standIn.stop();
        // Only launch sets controller, so every test must call launch or this line throws.
        controller.close();
    }

    private ActivityController<MainActivity> launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        return controller;
    }

    private TextView text(int id)
    {
        return (TextView) activity.findViewById(id);
    }

    private void waitForLoad() throws InterruptedException
    {
        // A gone progressBar marks the end of a lookup, whether it found the city or failed.
        WeatherStandIn.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private void typeAndDone(String city) throws InterruptedException
    {
        text(R.id.cityEditText).setText(city);
        // Done on the field starts the lookup just as the keyboard key would.
        text(R.id.cityEditText).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForLoad();
    }

    /** The table's rows as "label=value"; the ad's place shows as "ad". */
    private String table()
    {
        LinearLayout table = (LinearLayout) activity.findViewById(R.id.tempDataContainerL);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++)
        {
            View row = table.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.tekstLabel1);
            // A row without tekstLabel1 is taken for the ad, e.g.
            // ...Temperature=12°C|ad|Pressure=...
            rows.append(label == null ? "ad" : label.getText() + "=" + ((TextView) row.findViewById(R.id.tekstLabel2)).getText()).append('|');
        }
        return rows.toString();
    }

    private int background(int id)
    {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensWithStoredScaleHighlightedTypingHintAndLoadingOverlay()
    {
        // The stored scale is read when the screen opens, so the kelvin button starts highlighted.
        prefs.setStringValue("designtempscale", "K");
        launch();

        assertEquals(R.drawable.scale_sel, background(R.id.kelvinT));
        assertEquals(R.drawable.scale, background(R.id.celziusT));
        assertEquals(activity.getString(R.string.typeyourCityHint), text(R.id.infoT).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingContainerR).getVisibility());
        // After three seconds on the looper clock the loading overlay is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingContainerR).getVisibility());
    }

    @Test
    public void looksUpTypedCityByDoneAndByRefresh() throws Exception
    {
        launch();
        typeAndDone("london");

        // 285.4 K less 273.15 is 12.25, cut to the 12°C expected here.
        assertEquals("Location=London,GB|Description=light rain|Temperature=12°C|ad|Pressure=1008 hpa|Humidity=87 %|"
                + "Cloudiness=90 %|Wind speed=5.1 mps|Sunrise=" + time(1718077560) + "|Sunset=" + time(1718137140) + "|", table());
        assertEquals("london", prefs.getStringValue("designcity", ""));
        assertEquals("12°C", prefs.getStringValue("designtempvalue", ""));
        // The Kelvin value is stored as it came, so a later change of scale can convert it again.
        assertEquals(285.4f, prefs.getFloatValue("designtempvaluefloat", 0), 0);
        assertEquals("_10d", prefs.getStringValue("designtempicon", ""));

        text(R.id.cityEditText).setText("Cairo");
        activity.findViewById(R.id.refreshR).performClick();
        waitForLoad();
        assertTrue(table(), table().startsWith("Location=Cairo,EG|Description=clear sky|Temperature=32°C|ad|"));
    }

    private static String time(long seconds)
    {
        // Seconds times 1000 for Date, formatted in the JVM's default time zone, as the screen's
        // rows must be for the match to hold.
        return new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(seconds * 1000L));
    }

    @Test
    public void lookupErrorsShowTheirMessages() throws Exception
    {
        launch();
        // An empty city brings back the typing hint and no other message.
        typeAndDone("");
        assertEquals(activity.getString(R.string.typeyourCityHint), text(R.id.infoT).getText().toString());

        typeAndDone("Atlantis");
        assertEquals(activity.getString(R.string.cityNotFound), text(R.id.infoT).getText().toString());
        // A city the server does not know clears the field and leaves the table empty.
        assertEquals("", text(R.id.cityEditText).getText().toString());
        assertEquals("", table());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the lookup fails with internetError and stores noDataValue and an
        // empty icon.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeAndDone("London");
        assertEquals(activity.getString(R.string.internetError), text(R.id.infoT).getText().toString());
        assertEquals(activity.getString(R.string.noDataValue), prefs.getStringValue("designtempvalue", ""));
        // The default x would come back if the key had never been written; empty shows it was
        // written as empty.
        assertEquals("", prefs.getStringValue("designtempicon", "x"));
    }

    @Test
    public void savedCityLoadsOnOpen() throws Exception
    {
        // A city saved before launch is put back in the field and looked up without typing.
        prefs.setStringValue("designcity", "Oslo");
        launch();
        waitForLoad();

        assertEquals("Oslo", text(R.id.cityEditText).getText().toString());
        assertTrue(table(), table().startsWith("Location=Oslo,NO|Description=snow|Temperature=-4°C|"));
    }

    @Test
    public void scaleButtonsConvertStoredKelvinAndMoveHighlight() throws Exception
    {
        launch();
        typeAndDone("Belgrade");

        activity.findViewById(R.id.kelvinT).performClick();
        // One stored Kelvin value gives all three results, each cut to a whole number: 293 K, and
        // with TemperatureScalesConverter 20 °C and 68 °F.
        assertEquals("293°K", prefs.getStringValue("designtempvalue", ""));
        assertEquals(R.drawable.scale_sel, background(R.id.kelvinT));
        assertEquals(R.drawable.scale, background(R.id.celziusT));
        waitForLoad();
        assertTrue(table(), table().contains("Temperature=293°K|"));

        activity.findViewById(R.id.faranhT).performClick();
        assertEquals("68°F", prefs.getStringValue("designtempvalue", ""));
        waitForLoad();
        activity.findViewById(R.id.celziusT).performClick();
        assertEquals("20°C", prefs.getStringValue("designtempvalue", ""));
        waitForLoad();

        // the scale already chosen, or no city: nothing happens
        activity.findViewById(R.id.celziusT).performClick();
        // The progressBar stays gone, so clicking the scale already chosen starts no new lookup.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        text(R.id.cityEditText).setText("");
        activity.findViewById(R.id.kelvinT).performClick();
        // With the field empty, the kelvin click changes neither the stored scale nor the
        // highlight.
        assertEquals("C", prefs.getStringValue("designtempscale", ""));
        assertEquals(R.drawable.scale, background(R.id.kelvinT));
    }

    @Test
    public void leavingTellsPlacedWidgetsToUpdate()
    {
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.design_1_layout_n);
        // Pausing the screen alone is enough to send the update.
        launch().pause();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        // The update targets ClockWidget and carries exactly the one placed widget id.
        assertEquals(ClockWidget.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{widgetId}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void backClosesTheScreen()
    {
        launch();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
