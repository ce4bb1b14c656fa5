/*
 * Starts the local weather server first, drives the main screen from a launcher intent, types the
 * city property and waits until the progressBar is gone. It then dumps what the screen shows and
 * draws the window into a bitmap. Drawing needs NATIVE graphics mode to give real pixels. The
 * finally block stops the server and clears the proxy properties even when a step throws.
 */
package com.callanix.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher icon does, types -Dcity=... and presses Done, then prints the
 * screen's texts and writes target/main-screen.png. Run: mvn -B test -Dtest=StartApp -Dcity=London
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        WeatherStandIn standIn = new WeatherStandIn();
        try
        {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            EditText city = (EditText) activity.findViewById(R.id.cityEditText);
            // With no city property the field stays empty, so the printed info is the typing hint.
            city.setText(System.getProperty("city", ""));
            city.onEditorAction(EditorInfo.IME_ACTION_DONE);
            WeatherStandIn.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // Three more seconds on the looper clock let the loading overlay go before the screen
            // is drawn.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

            TextView info = (TextView) activity.findViewById(R.id.infoT);
            if (info.getVisibility() == View.VISIBLE)
                System.out.println(info.getText());
            LinearLayout table = (LinearLayout) activity.findViewById(R.id.tempDataContainerL);
            for (int i = 0; i < table.getChildCount(); i++)
            {
                View row = table.getChildAt(i);
                // Rows without a label, such as the ad's place, are skipped.
                if (row.findViewById(R.id.tekstLabel1) != null)
                    System.out.println(((TextView) row.findViewById(R.id.tekstLabel1)).getText() + ": " + ((TextView) row.findViewById(R.id.tekstLabel2)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes its size from the decor view that setup already laid out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen written to " + png.getAbsolutePath());
        }
        finally
        {
            standIn.stop();
        }
    }
}
