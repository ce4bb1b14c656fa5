/*
 * Shows a loading overlay with a progress bar that fills over a fixed three-second countdown and
 * then hides the overlay. The constructor wires the views and starts the timer at once. Each tick
 * advances the shared pStatus counter. hideLoading runs when the timer finishes, or can be called
 * directly; it fills the bar and removes the overlay.
 */
package com.callanix.widget.helpers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingHelper
{
    RelativeLayout loadingContainerR;
    public ProgressBar progressBar;
    int pStatus = 0;
    CountDownTimer loadingTimer;
    int loadingDuration = 3000;
    int loadingTick = 20;


    public LoadingHelper(RelativeLayout loadingContainerR, ProgressBar progressBar)
    {
        this.loadingContainerR = loadingContainerR;
        this.progressBar = progressBar;
        // If either view is missing, no max is set and no timer starts, so nothing hides the
        // overlay on its own.
        if (this.progressBar == null || this.loadingContainerR == null)
        {
            return;
        }
        this.progressBar.setMax(loadingDuration);
        // The empty listener makes the container clickable, so taps on the overlay are handled
        // here and do nothing.
        this.loadingContainerR.setOnClickListener(new RelativeLayout.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

            }
        });
        loadingTimer = new CountDownTimer(loadingDuration, loadingTick)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {

                // Each 20 ms tick adds 20, so after 50 ticks the bar shows 1000 of 3000; the bound
                // check keeps progress from passing the max.
                pStatus += loadingTick;
                if (pStatus <= loadingDuration)
                {
                    if (LoadingHelper.this.progressBar != null)
                    {
                        LoadingHelper.this.progressBar.setProgress(pStatus);
                    }
                }
            }

            @Override
            public void onFinish()
            {

                hideLoading();

            }
        }.start();
    }

    public void hideLoading()
    {
        if (progressBar != null)
        {
            progressBar.setProgress(loadingDuration);
        }
        if (loadingContainerR != null)
        {
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setVisibility(View.GONE);
        }
    }

}
