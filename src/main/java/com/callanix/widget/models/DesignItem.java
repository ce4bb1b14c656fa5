package com.callanix.widget.models;

import android.content.Context;
import android.graphics.Typeface;

/**
 * One clock design of the designs list: its font (loaded from assets), colour, background and
 * image prefixes, image mask, and whether it is still locked.
 */
public class DesignItem
{
    public String designFont;
    public String designColor;
    public String designBackgroundPrefix;
    public String designImgMask;
    public String designImgPrefix;
    public boolean isLocked;
    public Typeface font;

    public DesignItem(Context context, String designFont, String designColor, String designBackgroundPrefix, String designImgMask, String designImgPrefix, boolean isLocked)
    {
        this.designFont = designFont;
        this.designColor = designColor;
        this.designBackgroundPrefix = designBackgroundPrefix;
        this.designImgMask = designImgMask;
        this.designImgPrefix = designImgPrefix;
        this.isLocked = isLocked;
        this.font = Typeface.createFromAsset(context.getAssets(), designFont);
    }
}
