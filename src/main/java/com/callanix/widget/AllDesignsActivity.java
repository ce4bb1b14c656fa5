/*
 * Lists the widget's designs and decides which are unlocked, keeping a stored unlock count in step
 * with a reward countdown run by DRManager. onCreate loads parallel design arrays from resources,
 * moves an unlock count out of an older preferences file, and then calls setUnlockAndLock to build
 * designsList for DesignAdapter. The stored count "unlockedKey" is shared by setUnlockAndLock and
 * unlockView, and both keep the same invariant: the stored value plus the number_unlocked resource
 * is the total unlocked. Ad callbacks from CMSActivity place banners, sticky views and native ads.
 * A rewarded video's close event unlocks the selected design, and onTimeFinish rebuilds the list.
 */
package com.callanix.widget;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.callanix.widget.adapters.DesignAdapter;
import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.Constants;
import com.callanix.widget.helpers.PreferencesManager;
import com.callanix.widget.models.DesignItem;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class AllDesignsActivity extends CMSActivity implements AdapterView.OnItemClickListener, DRObserver {

    /**
     * RecyclerView that shows designsList through the adapter; it is vertical because of the
     * LinearLayoutManager set in onCreate.
     */
    RecyclerView listView;
    /**
     * One DesignItem per design, in resource order, so a list index is also the N in the
     * "design_N" preference keys.
     */
    private ArrayList<DesignItem> designsList = new ArrayList<DesignItem>();

    /**
     * The design arrays are parallel and indexed by design number. designFont.length is taken as
     * the design count, so each of the other arrays must be at least as long.
     */
    String designFont[];
    String designColor[];
    String designBackgroundPrefix[];
    String designImgMask[];
    String designImgPrefix[];
    RelativeLayout adView;
    /**
     * Only the "no widget" dialog is held here, so that onCreate and onPause can dismiss it. The
     * dialog from showDialog is not stored.
     */
    AlertDialog dialog;
    DesignAdapter adapter;

    /**
     * Index of the design that the next rewarded video unlocks. It must be a valid index into
     * designsList before unlockView runs.
     */
    public int selectedPosition;

    // for native ads
    public ArrayList<CMSAd> mynativeAds;

    //for notification
    private static NotificationManager mNotificationManager;
    private static int notificationID = 100;

    /**
     * Cancels notification id 100 each time the screen is created.
     */
    protected void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(notificationID);

    }

    //get information from old preferences
    private void revertInfoFromOldVersion() {
        // Moves an unlock count from the older "MyPrefs" file into PreferencesManager. onCreate
        // calls this before setUnlockAndLock so that the merged count is used.
        SharedPreferences sharedPrefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        if (sharedPrefs.contains("unlockedKey")) {
            int old_unlocked_value = sharedPrefs.getInt("unlockedKey", 0);
            int cur_unlocked_value = PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey", 0);
            // The old value is added to, not written over, the current one. Clearing the old key
            // afterwards keeps a second run from counting it twice. An old value of 0 or less is
            // left in place.
            if (old_unlocked_value > 0) {
                PreferencesManager.getInstance(getApplicationContext()).setIntValue("unlockedKey", cur_unlocked_value + old_unlocked_value);
                //delete old
                sharedPrefs.edit().putInt("unlockedKey", 0).apply();
                sharedPrefs.edit().remove("unlockedKey").apply();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_designs);

        // The design arrays must be loaded before setUnlockAndLock, which reads designFont.length
        // as the design count.
        cancelNotification();

        designFont = this.getResources().getStringArray(R.array.designFont);
        designColor = this.getResources().getStringArray(R.array.designColor);
        designBackgroundPrefix = this.getResources().getStringArray(R.array.designBackgroundPrefix);
        designImgMask = this.getResources().getStringArray(R.array.designImgMask);
        designImgPrefix = this.getResources().getStringArray(R.array.designImgPrefix);

        adView = (RelativeLayout) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);

        listView = (RecyclerView) findViewById(R.id.listViewDesigns);

        revertInfoFromOldVersion();
        setUnlockAndLock();

        // At this point mynativeAds is still null, so the adapter starts with no native ads.
        adapter = new DesignAdapter(AllDesignsActivity.this, 0, designsList, mynativeAds);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);


        boolean isWidgetActive = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("widgetactive", false);

        //check if widget is active, if not show a message to user
        if (!isWidgetActive) {
            dialog = new AlertDialog.Builder(AllDesignsActivity.this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.noWidget))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .show();

        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();

            }

        }
    }

    /**
     * Decides which designs are unlocked and which are locked.
     * If all designs are unlocked the reward service is cancelled,
     * otherwise the number of unlocked designs and remaining rewards is
     * reconciled with the number of designs and the service is (re)initialized.
     */
    private void setUnlockAndLock() {
        // Total unlocked is the stored extra count plus the number_unlocked resource. For example,
        // stored 1 with a resource value of 2 gives 3. Integer.parseInt throws if that resource is
        // not an integer.
        int unlocked = PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey", 0) + Integer.parseInt(this.getResources().getString(R.string.number_unlocked));//initialy=0
        int rest_rewards = DRManager.getInstance().getNumberOfRestRewards(getApplicationContext());

        //1st case
        if (unlocked >= designFont.length) {

            //cancel service
            DRManager.getInstance().cancelDRManager(getApplicationContext());
        }
        //2nd case
        else {
            // A rest_rewards value of -1 is replaced by every design beyond the number_unlocked
            // base.
            if (rest_rewards == -1) {
                rest_rewards = designFont.length - Integer.parseInt(this.getResources().getString(R.string.number_unlocked));
            }
            // The offset brings unlocked plus rest_rewards up to exactly the design count. With 10
            // designs, unlocked 3 and rest 5, the offset is 2 and unlocked becomes 5. With rest 9
            // the offset is -2, so rest becomes 7 and the service is restarted with that count.
            int offsetforunlocked = designFont.length - (unlocked + rest_rewards);

            if (offsetforunlocked > 0) {
                unlocked = unlocked + offsetforunlocked;
            } else if (offsetforunlocked < 0) {
                rest_rewards = rest_rewards + offsetforunlocked;
                //initialize service
                DRManager.getInstance().cancelDRManager(getApplicationContext());
                DRManager.getInstance().initDRManager(getApplicationContext(), rest_rewards, Constants.timeToNextDesignInSeconds * 1000,
                        R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationText), getString(R.string.notificationText), 0);
            }
            //initialize service if it's not initialized
            if (!DRManager.getInstance().isDRManagerInitialized(getApplicationContext())) {
                //initialize service
                DRManager.getInstance().initDRManager(getApplicationContext(), rest_rewards, Constants.timeToNextDesignInSeconds * 1000,
                        R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationText), getString(R.string.notificationText), 0);
            }
        }
        // Cleared because onTimeFinish runs this method again, and without the clear the list
        // would hold every design twice.
        designsList.clear();

        // Below the count, a design defaults to unlocked. At or above it, a design defaults to
        // locked. A stored "design_i" false exactly at the count extends the count by one. For
        // example, unlocked 5 with design_5 and design_6 stored false ends at 7.
        for (int i = 0; i < designFont.length; i++) {
            if (i < unlocked) {
                boolean is_locked = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("design_" + i, false);
                designsList.add(new DesignItem(AllDesignsActivity.this, designFont[i], designColor[i], designBackgroundPrefix[i], designImgMask[i], designImgPrefix[i], is_locked));
            } else {
                boolean is_locked = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("design_" + i, true);
                if (!is_locked && unlocked == i) {
                    unlocked = unlocked + 1;
                }
                designsList.add(new DesignItem(AllDesignsActivity.this, designFont[i], designColor[i], designBackgroundPrefix[i], designImgMask[i], designImgPrefix[i], is_locked));
            }
        }

        // Runs after the loop, since the loop can raise unlocked to the design count.
        if (unlocked >= designFont.length) {//cancel service;
            DRManager.getInstance().cancelDRManager(getApplicationContext());
        }
        // Takes the number_unlocked base back out so the next read can add it again without
        // counting it twice.
        PreferencesManager.getInstance(getApplicationContext()).setIntValue("unlockedKey", unlocked - Integer.parseInt(this.getResources().getString(R.string.number_unlocked)));

    }

    /**
     * Unlocks the selected design
     */
    public void unlockView() {

        // Writes the selected design as unlocked before recounting, so the stored key and the
        // in-memory item agree.
        PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("design_" + selectedPosition, false);

        int unlocked = PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey", 0) + Integer.parseInt(getResources().getString(R.string.number_unlocked));
        if (designsList != null) {
            designsList.get(selectedPosition).isLocked = false;
            // Moves unlocked past each unlocked item that sits exactly at the current count. With
            // unlocked 4 and items 4 and 5 unlocked, it ends at 6. An unlocked item further on
            // does not raise the count.
            for (int i = 0; i < designsList.size(); i++) {
                if (designsList.get(i).isLocked == false) {
                    if (i == unlocked) {
                        unlocked = i + 1;
                    }
                }
            }
        }
        if (unlocked >= designFont.length) {
            DRManager.getInstance().cancelDRManager(getApplicationContext());
        }
        PreferencesManager.getInstance(getApplicationContext()).setIntValue("unlockedKey", unlocked - Integer.parseInt(getResources().getString(R.string.number_unlocked)));

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This activity is the DRObserver passed to DRManager at each lifecycle step. Its onTimeTick
     * and onTimeFinish callbacks appear below.
     */
    @Override
    public void onResume() {
        DRManager.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        DRManager.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();

        }
        super.onPause();
    }

    @Override
    public void bannerAvaiableForActionID(String s) {

        // The callback's argument is ignored, and the banner is always looked up by cms_banner.
        // Removing old children first stops repeated callbacks from stacking banners.
        ViewGroup bannerView = CMSMain.bannerViewForActionID(AllDesignsActivity.this, getString(R.string.cms_banner));
        if (bannerView != null) {
            adView.removeAllViews();
            adView.addView(bannerView);
        }

    }

    @Override
    public void bannerUnavaibleForActionID(String s) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Sends APPWIDGET_UPDATE to ClockWidget with every id the AppWidgetManager reports for it, so
     * each placed widget redraws.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, ClockWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), ClockWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
    /**
     * Set once the back key starts the exit path. fullScreenADclosedForActionID finishes the
     * activity when the back interstitial closes and this flag is true.
     */
    public boolean cmsShouldExit = false;
    /**
     * Set by onRewardForVideo and read when the video closes. This relies on the reward callback
     * arriving before the close callback.
     */
    public boolean videoIsShown = false;
    @Override
    public void onBackPressed() {
        // A true result from CMSMain.onBackPressed means the CMS library took the key, and the
        // activity finishes only if exit had already started. Otherwise the exit flag is set, and
        // finish waits for the interstitial to close, or happens at once if no interstitial is
        // shown.
        if (CMSMain.onBackPressed()) {
            if (cmsShouldExit) {
                finish();
            }
            return;
        } else {
                cmsShouldExit = true;

            if (CMSMain.showInterstitialForActionID(AllDesignsActivity.this, getString(R.string.cms_back_to_main_menu))) {
                //show interstitial
            } else {
                finish();
            }
        }
    }

    @Override
    public void stickeeAvaiableForActionID(String s) {
        // The sticky view is always shown by cms_stickeez. Any exception from it is caught here so
        // it does not leave this callback.
        super.stickeeAvaiableForActionID(getString(R.string.cms_stickeez));
        try {
            CMSMain.showStickeeForActionID(this, getString(R.string.cms_stickeez));
        }catch (Exception e) {
        }
    }

    @Override
    public void stickeeViewAvaiableForActionID(String s) {
        super.stickeeViewAvaiableForActionID(s);
        // The sticky container is looked up with a null check, so a layout without stickyR skips
        // the sticky view.
        RelativeLayout stickyR = (RelativeLayout) findViewById(R.id.stickyR);
        if (stickyR != null) {
            ViewGroup stickyView = CMSMain.stickyViewForActionID(AllDesignsActivity.this, getString(R.string.cms_stickeez));
            if (stickyView != null) {
                stickyR.removeAllViews();
                stickyR.addView(stickyView);
            }
        }
    }

    @Override
    public void nativeAvaiableForActionID(String s) {
        // Only the cms_native action is handled. The adapter works out its item types again before
        // the refresh, since the ads change which rows exist.
        if (s.equalsIgnoreCase(getString(R.string.cms_native))) {
            mynativeAds = CMSMain.getNativeAdsForActionID(AllDesignsActivity.this, s);
            if (adapter != null) {
                adapter.nativeAds = mynativeAds;
                adapter.getItemsTypes();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void fullScreenADclosedForActionID(String action) {
        if (action.equalsIgnoreCase(getString(R.string.cms_back_to_main_menu)) && cmsShouldExit) {
            finish();
        } else if (action.equals(this.getString(R.string.cms_video))) {
            if (videoIsShown) {
                Log.i("TAG", "Nastavljamo igru");
                unlockView();//unlock next design
                videoIsShown = false;
            } else {
                showDialog();
            }
        }
        super.fullScreenADclosedForActionID(action);
    }

    @Override
    public void onRewardForVideo() {
        Log.i("TAG", "Video odgledan");
        videoIsShown = true;//doslo je do pogleda video
        super.onRewardForVideo();
    }

    /**
     * Shown when a rewarded video closes without a reward. It can be cancelled, unlike the "no
     * widget" dialog.
     */
    private void showDialog() {

        new AlertDialog.Builder(AllDesignsActivity.this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.newDesignsInfo))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .show();

    }

    @Override
    public void onTimeTick(long millisUntilFinished) {
        Log.i("TAGG", "Preostalo vreme: " + (millisUntilFinished / 1000));
    }

    /**
     * When the countdown ends, the lock states are rebuilt from preferences and DRManager, and the
     * list is refreshed to show any newly unlocked design.
     */
    @Override
    public void onTimeFinish() {
        setUnlockAndLock();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        Log.i("TAGG", "onTimeFinish u allDesign");
        Log.i("TAGG", "rest: " + DRManager.getInstance().getNumberOfRestRewards(getApplicationContext()));
        Log.i("TAGG", "UNLOCKED_VALUE: " + PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey", 0));
    }


}
