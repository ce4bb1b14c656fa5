// Replacement for the design-reward timer library. It gives `rewards` rewards, one each interval
// from the start; the start and the count are kept in SharedPreferences, so time that passes while
// the app is closed counts. While the process lives it ticks on the main looper: registered
// observers hear onTimeTick and, once per reward that falls due, onTimeFinish, and a notification
// (id 100) that opens the app tells the user.
package com.drmanager.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DRManager
{
    private static final String PREFERENCES_NAME = "DRManager";
    private static final int NOTIFICATION_ID = 100;
    private static final long TICK_MS = 1000;

    private static DRManager instance;

    private final ArrayList<DRObserver> observers = new ArrayList<DRObserver>();
    private Context context;
    private Handler handler;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            check();
        }
    };

    public static DRManager getInstance()
    {
        if (instance == null)
        {
            instance = new DRManager();
        }
        return instance;
    }

    /**
     * Starts counting; does nothing when already initialised. text2 is the notification's ticker;
     * the last argument is accepted as callers pass it.
     */
    public void initDRManager(Context context, int rewards, long intervalMs, int iconRes, String title, String text, String text2, int flag)
    {
        if (isDRManagerInitialized(context))
        {
            return;
        }
        preferences(context).edit().putBoolean("initialized", true).putInt("rewards", rewards).putLong("interval", intervalMs)
                .putLong("start", System.currentTimeMillis()).putInt("given", 0).putInt("icon", iconRes)
                .putString("title", title).putString("text", text).putString("text2", text2).apply();
        schedule(0);
    }

    public boolean isDRManagerInitialized(Context context)
    {
        return preferences(context).getBoolean("initialized", false);
    }

    public void cancelDRManager(Context context)
    {
        preferences(context).edit().clear().apply();
        if (handler != null)
        {
            handler.removeCallbacks(tick);
        }
    }

    /**
     * The rewards not yet given as of now, or -1 when not initialised.
     */
    public int getNumberOfRestRewards(Context context)
    {
        if (!isDRManagerInitialized(context))
        {
            return -1;
        }
        SharedPreferences prefs = preferences(context);
        return prefs.getInt("rewards", 0) - rewardsDue(prefs);
    }

    public void onResume(DRObserver observer)
    {
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }
        schedule(0);
    }

    public void onStop(DRObserver observer)
    {
        observers.remove(observer);
    }

    private SharedPreferences preferences(Context context)
    {
        this.context = context.getApplicationContext();
        return this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private int rewardsDue(SharedPreferences prefs)
    {
        int rewards = prefs.getInt("rewards", 0);
        long interval = prefs.getLong("interval", 0);
        if (interval <= 0)
        {
            return rewards;
        }
        long elapsed = System.currentTimeMillis() - prefs.getLong("start", 0);
        return (int) Math.max(0, Math.min(rewards, elapsed / interval));
    }

    private void schedule(long delayMs)
    {
        if (handler != null)
        {
            handler.removeCallbacks(tick);
        }
        if (context == null)
        {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, delayMs);
    }

    private void check()
    {
        SharedPreferences prefs = preferences(context);
        // An observer may cancel and start the count again, so the state is read anew each turn.
        while (prefs.getBoolean("initialized", false) && prefs.getInt("given", 0) < rewardsDue(prefs))
        {
            prefs.edit().putInt("given", prefs.getInt("given", 0) + 1).apply();
            notifyReward(prefs);
            for (DRObserver observer : new ArrayList<DRObserver>(observers))
            {
                observer.onTimeFinish();
            }
        }
        int due = rewardsDue(prefs);
        if (prefs.getBoolean("initialized", false) && due < prefs.getInt("rewards", 0))
        {
            long millisLeft = prefs.getLong("start", 0) + (due + 1) * prefs.getLong("interval", 0) - System.currentTimeMillis();
            for (DRObserver observer : new ArrayList<DRObserver>(observers))
            {
                observer.onTimeTick(millisLeft);
            }
            schedule(Math.min(TICK_MS, millisLeft));
        }
    }

    private void notifyReward(SharedPreferences prefs)
    {
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(prefs.getInt("icon", 0))
                .setContentTitle(prefs.getString("title", ""))
                .setContentText(prefs.getString("text", ""))
                .setTicker(prefs.getString("text2", ""))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
