// Stand-in for the ad library's helper: tells whether the app was installed from the Play store.
package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;

public class CMSHelperFunctions
{
    public static boolean checkFromGooglePlay(Context context)
    {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
