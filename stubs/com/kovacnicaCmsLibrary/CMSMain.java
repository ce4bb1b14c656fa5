// Stand-in for the ad library (an ad service is not rebuilt here): it has no ad. No banner, no
// sticky view, no native ads, no interstitial, and no rewarded video unless a test's own call
// makes one ready.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class CMSMain
{
    private static boolean videoReady = false;

    /**
     * For tests only: makes one rewarded video ready, or takes it back.
     */
    public static void setVideoReadyForTest(boolean ready)
    {
        videoReady = ready;
    }

    public static void startCMS(boolean fromServer, String startInterstitialId)
    {
    }

    public static boolean showInterstitialForActionID(Context context, String actionId)
    {
        return false;
    }

    public static boolean onBackPressed()
    {
        return false;
    }

    public static void showStickeeForActionID(Activity activity, String actionId)
    {
    }

    public static ViewGroup stickyViewForActionID(Activity activity, String actionId)
    {
        return null;
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionId)
    {
        return null;
    }

    public static ArrayList<CMSAd> getNativeAdsForActionID(Activity activity, String actionId)
    {
        return new ArrayList<CMSAd>();
    }

    public static boolean isADreadyForActionID(Context context, String actionId)
    {
        return videoReady;
    }

    /**
     * Shows the ready video: the activity then hears the reward and the close, as after a watched
     * video.
     */
    public static void showVideoRewardlForActionID(Context context, String actionId)
    {
        if (videoReady && context instanceof CMSActivity)
        {
            videoReady = false;
            ((CMSActivity) context).onRewardForVideo();
            ((CMSActivity) context).fullScreenADclosedForActionID(actionId);
        }
    }
}
