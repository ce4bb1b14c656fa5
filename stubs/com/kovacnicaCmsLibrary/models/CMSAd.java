// Stand-in for the ad library's native ad (an ad service is not rebuilt here); the stand-in
// CMSMain never hands one out.
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CMSAd
{
    public String getName()
    {
        return null;
    }

    public String getCallToAction()
    {
        return null;
    }

    public String iconLink()
    {
        return null;
    }

    public void registerViewForInteraction(Activity activity, View view)
    {
    }

    public View mustIncludeView(Context context)
    {
        return null;
    }
}
