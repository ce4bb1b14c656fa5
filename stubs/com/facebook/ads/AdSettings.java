// Stand-in for the ad network's settings (an ad service is not rebuilt here): test devices are
// accepted and ignored.
package com.facebook.ads;

public class AdSettings
{
    public static void addTestDevice(String deviceHash)
    {
    }
}
