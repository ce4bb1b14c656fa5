/*
 * Drives the designs list under Robolectric as a user would. The main screen is opened and its
 * Designs button clicked, then the list is built from the Intent that click started, and lock
 * states, images and dialogs are read from the laid-out rows and from PreferencesManager values.
 * The tests cover which of the six designs start locked, choosing an unlocked design, unlocking by
 * a watched video or by time passing on the main looper, matching the stored count to DRManager's
 * pending rewards, moving a count from the MyPrefs file, and ad rows. Every opened screen is
 * closed after each test.
 */
package com.callanix.widget;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callanix.widget.adapters.DesignAdapter;
import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.PreferencesManager;
import com.drmanager.helpers.DRManager;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen tall enough for all six designs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AllDesignsActivityTest
{
    /**
     * One hour on the looper clock opens one design, e.g. one interval turns UULLLL into UUULLL
     * and four turn it into UUUUUU.
     */
    private static final Duration DESIGN_INTERVAL = Duration.ofSeconds(3600);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same file the screens write, so the asserts see exactly what they stored.
     */
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);
    /**
     * Holds every controller built in the test, including repeated openings, so closeScreens can
     * close each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private MainActivity main;
    private AllDesignsActivity designs;

    @After
    public void closeScreens()
    {
        for (ActivityController<?> controller : opened)
            controller.close();
        // The flag is set through a static call, so it is cleared here for the next test.
        CMSMain.setVideoReadyForTest(false);
    }

    /** Opens the main screen as the launcher does. */
    private void openMain()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        main = controller.get();
    }

    /** Presses the main screen's Designs button and opens the list that it starts. */
    private ActivityController<AllDesignsActivity> openDesigns()
    {
        // The main screen is built once per test; later calls reuse it, and each call puts a new
        // list above it.
        if (main == null)
            openMain();
        // The click only records the start request; getNextStartedActivity then returns that
        // Intent, so the list gets exactly what the main screen sent.
        main.findViewById(R.id.designsL).performClick();
        ActivityController<AllDesignsActivity> controller = Robolectric.buildActivity(AllDesignsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        opened.add(controller);
        designs = controller.get();
        return controller;
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) designs.findViewById(R.id.listViewDesigns);
        // Measuring and laying out at the current size makes the RecyclerView bind its rows;
        // without this step the holder lookup below finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A position that is not laid out gives a null holder and so throws; the h1000dp qualifier
        // keeps all six rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** U for each unlocked design row, L for each locked one. */
    private String lockStates()
    {
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < 6; i++)
            states.append(row(i).findViewById(R.id.lockR).getVisibility() == View.VISIBLE ? 'L' : 'U');
        return states.toString();
    }

    private int unlockedKey()
    {
        // -1 means the key was never written.
        return prefs.getIntValue("unlockedKey", -1);
    }

    private String dialogMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int resource(View view)
    {
        // getCreatedFromResId gives -1 for a drawable not built from a resource, which the
        // colour-mask check relies on.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsEveryDesignWithLockedOnesCovered()
    {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted first under id 100 lets the test check that opening the list
        // removes it.
        notifications.notify(100, new Notification());
        openDesigns();

        assertNull(shadowOf(notifications).getNotification(100));
        assertEquals(6, ((RecyclerView) designs.findViewById(R.id.listViewDesigns)).getAdapter().getItemCount());
        assertEquals("UULLLL", lockStates());
        assertEquals(R.drawable.design1_bg, resource(row(0).findViewById(R.id.bgID)));
        assertEquals(R.drawable.design6_bg, resource(row(5).findViewById(R.id.bgID)));
        assertEquals(R.drawable.light_01d, resource(row(0).findViewById(R.id.imageWeather)));
        assertEquals(R.drawable.dark_info, resource(row(2).findViewById(R.id.InfoImage)));
        for (int id : new int[]{R.id.timeI, R.id.dateI, R.id.tempI})
            assertNotNull(((ImageView) row(1).findViewById(id)).getDrawable());
        // a colour mask draws a tinted bitmap instead of the drawable itself
        assertEquals(-1, resource(row(3).findViewById(R.id.imageWeather)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // With no ClockWidget placed, the list shows the noWidget dialog. After one is created, a
        // newly opened list leaves dialog null.
        assertEquals(designs.getString(R.string.noWidget), dialogMessage());

        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.design_1_layout_n);
        openDesigns();
        assertNull(designs.dialog);
    }

    @Test
    public void choosingUnlockedDesignStoresItAndUpdatesWidgets()
    {
        openDesigns();
        // containerR is the row's click target; the design at position 1 carries the values
        // checked below.
        row(1).findViewById(R.id.containerR).performClick();

        assertEquals("ComingSoon.ttf", prefs.getStringValue("fontName", ""));
        assertEquals("#FFEB3B", prefs.getStringValue("designColor", ""));
        assertEquals("design2", prefs.getStringValue("designBGPrefix", ""));
        assertEquals("none", prefs.getStringValue("designColorMaxPrefix", ""));
        assertEquals("light", prefs.getStringValue("designIMGPrefix", ""));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(sent.size() - 1).getAction());
        assertTrue(designs.isFinishing());
    }

    @Test
    public void lockedDesignUnlocksOnlyByWatchedVideo()
    {
        openDesigns();
        row(2).findViewById(R.id.containerR).performClick();
        // Without a ready video, a locked row only shows newDesignsInfo and the locks stay as they
        // were.
        assertEquals(designs.getString(R.string.newDesignsInfo), dialogMessage());
        assertEquals("UULLLL", lockStates());

        CMSMain.setVideoReadyForTest(true);
        row(2).findViewById(R.id.containerR).performClick();
        assertEquals(designs.getString(R.string.designTitle), dialogMessage());
        // The positive button grants the reward, and idle runs what that click posted to the main
        // looper before the rows are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("UUULLL", lockStates());
        assertEquals(1, unlockedKey());
        // one video is one design, also once the list is opened again
        openDesigns();
        assertEquals("UUULLL", lockStates());
        assertEquals(1, unlockedKey());
    }

    @Test
    public void designsUnlockOverTime()
    {
        ActivityController<AllDesignsActivity> list = openDesigns();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One interval with the list open opens one design and posts notification 100 with the
        // notificationTitle.
        shadowOf(getMainLooper()).idleFor(DESIGN_INTERVAL);

        assertEquals("UUULLL", lockStates());
        assertEquals(1, unlockedKey());
        Notification notification = shadowOf(notifications).getNotification(100);
        assertEquals(app.getString(R.string.notificationTitle), shadowOf(notification).getContentTitle().toString());

        // The list is paused and stopped so that the next two intervals pass in the background;
        // the new list still shows both unlocks.
        list.pause().stop();
        shadowOf(getMainLooper()).idleFor(DESIGN_INTERVAL.multipliedBy(2));
        openDesigns();
        assertEquals("UUUUUL", lockStates());

        shadowOf(getMainLooper()).idleFor(DESIGN_INTERVAL);
        assertEquals("UUUUUU", lockStates());
        assertEquals(4, unlockedKey());
        // Once the last design is open, DRManager is no longer initialized.
        assertFalse(DRManager.getInstance().isDRManagerInitialized(app));
    }

    @Test
    public void setUnlockAndLockReconcilesCountWithRewards()
    {
        openMain();
        // no reward count yet: the timer starts with every design beyond the base
        DRManager.getInstance().cancelDRManager(app);
        openDesigns();
        // Four rewards, one for each design beyond the two open at start.
        assertEquals(4, DRManager.getInstance().getNumberOfRestRewards(app));

        // more rewards pending than locked designs: the timer starts again with fewer
        prefs.setIntValue("unlockedKey", 1);
        openDesigns();
        assertEquals(3, DRManager.getInstance().getNumberOfRestRewards(app));
        assertEquals("UUULLL", lockStates());

        // a design stored unlocked at the count's edge is counted once
        prefs.setBooleanValue("design_3", false);
        openDesigns();
        openDesigns();
        assertEquals("UUUULL", lockStates());
        assertEquals(2, unlockedKey());

        // all unlocked: the timer is cancelled
        prefs.setIntValue("unlockedKey", 4);
        openDesigns();
        assertEquals("UUUUUU", lockStates());
        assertFalse(DRManager.getInstance().isDRManagerInitialized(app));
    }

    @Test
    public void oldVersionCountIsAddedOnceInBothScreens()
    {
        // The count is written to MyPrefs. After two openings it must show once in the current
        // file, 2 and not 4, and be gone from MyPrefs.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("unlockedKey", 2).apply();
        openMain();
        openMain();
        assertEquals(2, unlockedKey());
        assertFalse(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("unlockedKey"));

        // Written again after the main screen moved the first one: 2 more on top of the 2 already
        // moved makes 4, enough to open all six.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("unlockedKey", 2).apply();
        openDesigns();
        openDesigns();
        assertEquals("UUUUUU", lockStates());
        assertFalse(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("unlockedKey"));
    }

    @Test
    public void eachAdRowShowsTheNextAd()
    {
        openDesigns();
        // Three ads named A to C, each an anonymous CMSAd that overrides only getName.
        ArrayList<CMSAd> ads = new ArrayList<CMSAd>();
        for (final String name : new String[]{"Ad A", "Ad B", "Ad C"})
            ads.add(new CMSAd()
            {
                @Override
                public String getName()
                {
                    return name;
                }
            });
        // as nativeAvaiableForActionID hands the ads on
        DesignAdapter adapter = designs.adapter;
        adapter.nativeAds = ads;
        // Called after nativeAds is set so that the row types reflect the three ads; positions 2,
        // 5 and 8 must then be ad rows.
        adapter.getItemsTypes();
        RecyclerView list = (RecyclerView) designs.findViewById(R.id.listViewDesigns);
        StringBuilder titles = new StringBuilder();
        for (int position : new int[]{2, 5, 8})
        {
            // Holders are built and bound by hand rather than taken from the list, so rows past
            // the screen are covered too; each ad row must show the next ad in order.
            DesignAdapter.UniversalHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            titles.append(((TextView) holder.itemView.findViewById(R.id.txtNativeAdTitle)).getText()).append(';');
        }
        assertEquals("Ad A;Ad B;Ad C;", titles.toString());
    }

    @Test
    public void backClosesTheList()
    {
        openDesigns();
        designs.onBackPressed();
        assertTrue(designs.isFinishing());
    }
}
