package com.callanix.widget.customComponents;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

/**
 * A TextView that shrinks its text to fit; AutofitTextView does the work.
 */
public class AutoResizeTextView extends AutofitTextView
{
    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
