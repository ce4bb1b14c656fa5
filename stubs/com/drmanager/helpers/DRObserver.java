// Replacement for the design-reward timer library: what a screen hears while it is registered.
package com.drmanager.helpers;

public interface DRObserver
{
    void onTimeTick(long millisUntilFinished);

    void onTimeFinish();
}
