// Stand-in for the ad library's base activity (an ad service is not rebuilt here): the callbacks
// that the app's screens override, each doing nothing.
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity
{
    public void hideLoading()
    {
    }

    public void bannerAvaiableForActionID(String actionId)
    {
    }

    public void bannerUnavaibleForActionID(String actionId)
    {
    }

    public void nativeAvaiableForActionID(String actionId)
    {
    }

    public void stickeeAvaiableForActionID(String actionId)
    {
    }

    public void stickeeViewAvaiableForActionID(String actionId)
    {
    }

    public void fullScreenADclosedForActionID(String actionId)
    {
    }

    public void onRewardForVideo()
    {
    }
}
