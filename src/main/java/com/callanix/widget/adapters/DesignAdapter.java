/*
 * Feeds a RecyclerView with previews of clock-widget designs, optionally mixed with native ad rows
 * from the CMS library. The constructor builds a list of row types, and the item count, view types
 * and holder creation all read that list. ViewHolder maps a row back to a design index and paints
 * time, date and temperature into bitmaps in the design's font and color. NativeHolder styles an
 * ad like the design above it. Tapping a preview either offers a rewarded video to unlock it, or
 * saves its settings and asks the hosting AllDesignsActivity to refresh the widget and close.
 */
package com.callanix.widget.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.callanix.widget.AllDesignsActivity;
import com.callanix.widget.R;
import com.callanix.widget.helpers.PreferencesManager;
import com.callanix.widget.models.DesignItem;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import me.grantland.widget.AutofitTextView;

/**
 * The context given to the constructor is cast to AllDesignsActivity in the click listener and to
 * Activity in NativeHolder, so it must be that activity.
 */
public class DesignAdapter extends RecyclerView.Adapter<DesignAdapter.UniversalHolder> {
    Paint p;

    ArrayList<DesignItem> data;

    /**
     * Holds the number of designs once the constructor has run with non-null data; getItemsTypes
     * derives the row count from it.
     */
    int numOfElements = 21;
    FrameAdapterInterface myInstance;

    public static final int ELEMENT = 0;
    public static final int NATIVE = 1;

    /**
     * Row types by adapter position, ELEMENT or NATIVE; getItemCount and getItemViewType read only
     * this list, so it must be rebuilt through getItemsTypes whenever data or ads change.
     */
    public ArrayList<Integer> types;
    public ArrayList<CMSAd> nativeAds;
    private LayoutInflater inflater;
    private Context context;
    FrameLayout.LayoutParams nativeParams;
    FrameLayout.LayoutParams params;
    /**
     * Static, so the values are shared by every adapter instance.
     */
    public static int nativeAdTitleColor = Color.WHITE;
    public static int nativeAdBottomTitleColor = Color.WHITE;

    /**
     * One listener is shared by all design rows; it learns which design was tapped from the view
     * tag, which setData sets to the design index rather than the row position.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (int) v.getTag();
            if (data.get(position).isLocked) {
                // When the rewarded video for the cms_video action is ready, a dialog offers to
                // unlock the design; otherwise the user only gets an information dialog.
                if (CMSMain.isADreadyForActionID(context, context.getString(R.string.cms_video))) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.designLocked))
                            .setMessage(context.getString(R.string.designTitle))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Readiness is checked again because the video may stop being
                                    // available while the dialog is open.
                                    if (CMSMain.isADreadyForActionID(context, context.getString(R.string.cms_video))) {
                                        ((AllDesignsActivity) context).selectedPosition = position;
                                        CMSMain.showVideoRewardlForActionID(context, context.getString(R.string.cms_video));
                                    }
                                    dialog.dismiss();

                                }

                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.ic_launcher)
                            .show();
                }else{
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.app_name))
                            .setMessage(context.getString(R.string.newDesignsInfo))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            })
                            .setIcon(R.drawable.ic_launcher)
                            .show();

                }
            } else {
                // Each saved key stores one attribute of the chosen design; updateWidget is called
                // only after all five are written.
                PreferencesManager.getInstance(context).setStringValue("fontName", data.get(position).designFont);
                PreferencesManager.getInstance(context).setStringValue("designColor", data.get(position).designColor);
                PreferencesManager.getInstance(context).setStringValue("designBGPrefix", data.get(position).designBackgroundPrefix);
                PreferencesManager.getInstance(context).setStringValue("designColorMaxPrefix", data.get(position).designImgMask);
                PreferencesManager.getInstance(context).setStringValue("designIMGPrefix", data.get(position).designImgPrefix);
                ((AllDesignsActivity) context).updateWidget();
                // When CMSMain.onBackPressed returns true, the activity finishes only if
                // cmsShouldExit is already set. Otherwise the flag is set and an interstitial is
                // requested, and the activity finishes at once if no interstitial is shown.
                if(CMSMain.onBackPressed()) {
                    if (((AllDesignsActivity) context).cmsShouldExit)
                        ((AllDesignsActivity) context).finish();
                }else{
                    ((AllDesignsActivity) context).cmsShouldExit = true;
                    if(!CMSMain.showInterstitialForActionID(context, context.getString(R.string.cms_back_to_main_menu)))
                    {
                        ((AllDesignsActivity) context).finish();
                    }
                }
            }
        }
    };

    /**
     * The width argument becomes the row height for both row kinds; a value of zero or less leaves
     * the layout params null, so rows keep their inflated size.
     */
    public DesignAdapter(Context c, int width, ArrayList<DesignItem> data, ArrayList<CMSAd> nativeAds) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = c;
        p = new Paint();
        p.setAntiAlias(false);
        p.setFilterBitmap(true);
        p.setDither(false);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.data = data;
        // With null data the default count of 21 is kept, even though the holders read designs
        // from data.
        if (data != null) numOfElements = data.size();
        if (width > 0) {
            nativeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
        }
        types = new ArrayList<>();
        this.nativeAds = nativeAds;
        // Must run after nativeAds is assigned, because the row layout depends on whether any ads
        // were supplied.
        getItemsTypes();


        // The calendar and date string are captured once here, so every preview shows the moment
        // the adapter was built, not the current time.
        calendar = Calendar.getInstance();
        final String[] ampm = new DateFormatSymbols().getAmPmStrings();
        // The locale's AM and PM labels are lowercased, for example "PM" becomes "pm".
        AM = ampm[0].toLowerCase();
        PM = ampm[1].toLowerCase();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        date = dateFormat.format(calendar.getTime());
    }
    private Calendar calendar;
    private String AM;
    private String PM;
    String date;

    /**
     * With ads, the row count is numOfElements plus half of it, and every row whose one-based
     * index divides by 3 is an ad. For example, 21 designs give 31 rows: 10 ads at rows 2, 5, …,
     * 29 and 21 design rows. Without ads, there is one ELEMENT row per design.
     */
    public void getItemsTypes() {
        types.clear();
        if (nativeAds != null && nativeAds.size() > 0) {
            for (int i = 0; i < numOfElements + numOfElements / 2; i++) {
                if ((i + 1) % 3 == 0) {
                    types.add(NATIVE);
                } else {
                    types.add(ELEMENT);
                }

            }
        } else {
            for (int i = 0; i < numOfElements; i++) {
                types.add(ELEMENT);
            }
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than ELEMENT gets the native ad layout.
        return (viewType == ELEMENT) ? new ViewHolder(inflater.inflate(R.layout.design_1_layout_n, parent, false)) : new NativeHolder(inflater.inflate(R.layout.my_item_native, parent, false));
    }

    @Override
    public long getItemId(int i) {
        // The id is the adapter position itself, so ids change whenever rows shift.
        return i;
    }

    public void onBindViewHolder(UniversalHolder holder, final int position) {
        holder.setData(position);
    }


    /**
     * Common base that lets onBindViewHolder call setData on either holder kind without knowing
     * which one it has.
     */
    public class UniversalHolder extends RecyclerView.ViewHolder {

        public UniversalHolder(View itemView) {
            super(itemView);
        }

        public void setData(int position) {

        }

    }

    public class ViewHolder extends UniversalHolder {
        private RelativeLayout containerR;
        private ImageView timeI;
        private RelativeLayout firstRowR;
        private ImageView dateI;
        private ImageView tempI;
        private ImageView imageWeather;
        private ImageView InfoImage;
        private ImageView imageRefresh;
        private LinearLayout secondRowR;
        private RelativeLayout thirdRowR;
        private RelativeLayout lockR;
        private ImageView imageView1;
        private RelativeLayout mainLayout;
        private ImageView bgID;
        Bitmap myBitmap;
        Bitmap myBitmap1;
        Bitmap myBitmap2;

        private void findViews(View itemView) {
            containerR = (RelativeLayout) itemView.findViewById(R.id.containerR);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
            bgID = (ImageView) itemView.findViewById(R.id.bgID);
            timeI = (ImageView) itemView.findViewById(R.id.timeI);

            imageWeather = (ImageView) itemView.findViewById(R.id.imageWeather);

            firstRowR = (RelativeLayout) itemView.findViewById(R.id.firstRowR);
            InfoImage = (ImageView) itemView.findViewById(R.id.InfoImage);
            imageRefresh = (ImageView) itemView.findViewById(R.id.imageRefresh);

            secondRowR = (LinearLayout) itemView.findViewById(R.id.secondRowR);
            tempI = (ImageView) itemView.findViewById(R.id.tempI);
            thirdRowR = (RelativeLayout) itemView.findViewById(R.id.thirdRowR);
            dateI = (ImageView) itemView.findViewById(R.id.dateI);
            lockR = (RelativeLayout) itemView.findViewById(R.id.lockR);
            imageView1 = (ImageView) itemView.findViewById(R.id.imageView1);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            findViews(itemView);
            if (params != null)
                itemView.setLayoutParams(params);
        }

        /**
         * Example: row 4 maps to design 4 - 4/3 = 3, and row 30 maps to design 20.
         */
        public void setData(int position) {
            // every third row is a native ad, so map the row back to its design index
            if (nativeAds != null && nativeAds.size() > 0)
                position = position - position / 3;
            containerR.setTag(position);
            containerR.setOnClickListener(mOnClickListener);
            // getIdentifier returns 0 when no drawable named prefix + "_bg" exists, so the view
            // then keeps whatever image a recycled holder last showed.
            int res = context.getResources().getIdentifier(data.get(position).designBackgroundPrefix + "_bg", "drawable", context.getPackageName());
            if (res > 0)
                bgID.setImageResource(res);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The screen diagonal in inches is computed from pixels and dpi. The text scale is the
            // display density, raised by 1.5 times above 6 inches and doubled above 9 inches; at
            // density 2 a 10 inch tablet gets scale 4.
            double screenInches = Math.sqrt((metrics.widthPixels * metrics.widthPixels) + (metrics.heightPixels * metrics.heightPixels))/metrics.densityDpi ;
            float scale = metrics.density;
            if(screenInches > 9 )
                scale *= 2;
            else if(screenInches > 6)
                scale *= 1.5;

            // The sizes are density-independent values multiplied by the scale and rounded; at
            // scale 2 the time bitmap is 350 by 100 pixels.
            myBitmap = Bitmap.createBitmap(((int) (175 * scale + 0.5f)), (int) (50 * scale + 0.5f), Bitmap.Config.ARGB_4444);

            Canvas myCanvas = new Canvas(myBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(data.get(position).font);


            paint.setStyle(Paint.Style.FILL);
            // Color.parseColor throws IllegalArgumentException when the design color string is not
            // a recognised color.
            paint.setColor(Color.parseColor(data.get(position).designColor));
            paint.setTextSize((int) (48 * scale + 0.5f));
            paint.setTextAlign(Paint.Align.CENTER);

            Rect bounds = new Rect();
            Rect bounds1 = new Rect();
            String timeString = "";
            // In 12-hour mode, an hour of 0 is shown as 12 and single-digit hours are not padded.
            // In 24-hour mode the hour is padded to two digits, for example 9:05 becomes "09:05".
            if (!is24HourMode(context)) {
                if (calendar.get(Calendar.HOUR) == 0) {
                    timeString += "12";
                } else {
                    timeString += String.valueOf(calendar.get(Calendar.HOUR));
                }
            } else {
                if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
                    timeString += "0";
                timeString += String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            }
            timeString += ":";
            if (calendar.get(Calendar.MINUTE) < 10)
                timeString += "0";
            timeString += String.valueOf(calendar.get(Calendar.MINUTE));
            if (!is24HourMode(context)) {

                // The time's bounds are measured before drawing so the smaller AM/PM label can be
                // placed just right of the centred time and aligned near its top.
                paint.getTextBounds(timeString, 0, timeString.length(), bounds);
                String mytime;
                if (calendar.get(Calendar.AM_PM) == Calendar.AM)
                    mytime = AM;
                else
                    mytime = PM;
                myCanvas.drawText(timeString, (int) (77 * scale + 0.5f), 47 * scale + 0.5f, paint);
                paint.setTextSize((int) (14 * scale + 0.5f));
                paint.getTextBounds(mytime, 0, mytime.length(), bounds1);
                paint.setTextAlign(Paint.Align.LEFT);
                // The label starts half the time's width past the centre point plus a gap of 3
                // scaled units; its baseline is raised by the time's height and lowered by the
                // label's own height.
                myCanvas.drawText(mytime, (int) (77 * scale + 0.5f) + bounds.width() / 2 + (3 * scale + 0.5f), 47 * scale + 0.5f - bounds.height() + bounds1.height(), paint);
            } else
                myCanvas.drawText(timeString, (int) (87 * scale + 0.5f), 47 * scale + 0.5f, paint);
            timeI.setImageBitmap(myBitmap);


            myBitmap1 = Bitmap.createBitmap((int) (82 * scale + 0.5f), (int) (10 * scale + 0.5f), Bitmap.Config.ARGB_4444);
            Canvas myCanvas1 = new Canvas(myBitmap1);
            Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setSubpixelText(true);
            paint1.setTypeface(data.get(position).font);
            paint1.setTextSize(12 * scale + 0.5f);
            paint1.setColor(Color.parseColor(data.get(position).designColor));
            paint1.setTextAlign(Paint.Align.LEFT);
            myCanvas1.drawText(date, 0, (int) (10 * scale + 0.5f), paint1);
            dateI.setImageBitmap(myBitmap1);

            myBitmap2 = Bitmap.createBitmap((int) (90 * scale + 0.5f), (int) (25 * scale + 0.5f), Bitmap.Config.ARGB_4444);
            Canvas myCanvas2 = new Canvas(myBitmap2);
            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setSubpixelText(true);
            paint2.setTypeface(data.get(position).font);
            paint2.setTextSize(26 * scale + 0.5f);
            paint2.setColor(Color.parseColor(data.get(position).designColor));
            paint2.setTextAlign(Paint.Align.LEFT);
            // The temperature text comes from preferences and is empty when none has been stored.
            myCanvas2.drawText(PreferencesManager.getInstance(context).getStringValue("designtempvalue", ""), 0, (int) (23 * scale + 0.5f), paint2);
            tempI.setImageBitmap(myBitmap2);


            // The weather icon name is the design's image prefix plus the stored icon suffix,
            // which defaults to "_01d".
            res = context.getResources().getIdentifier(data.get(position).designImgPrefix + PreferencesManager.getInstance(context).getStringValue("designtempicon", "_01d"), "drawable", context.getPackageName());
            if (res > 0) {
                // A mask value of "none" uses the drawable as is; any other value is parsed as a
                // color and used to tint it.
                if (data.get(position).designImgMask.equalsIgnoreCase("none")) {
                    imageWeather.setImageResource(res);
                } else {
                    imageWeather.setImageBitmap(createMaskBitmap(res, data.get(position).designImgMask));
                }
            }

            res = context.getResources().getIdentifier(data.get(position).designImgPrefix + "_info", "drawable", context.getPackageName());
            if (res > 0) {
                if (data.get(position).designImgMask.equalsIgnoreCase("none")) {
                    InfoImage.setImageResource(res);
                } else {
                    InfoImage.setImageBitmap(createMaskBitmap(res, data.get(position).designImgMask));
                }
            }
            res = context.getResources().getIdentifier(data.get(position).designImgPrefix + "_refresh", "drawable", context.getPackageName());
            if (res > 0) {
                if (data.get(position).designImgMask.equalsIgnoreCase("none")) {
                    imageRefresh.setImageResource(res);
                } else {
                    imageRefresh.setImageBitmap(createMaskBitmap(res, data.get(position).designImgMask));
                }
            }
            if (data.get(position).isLocked) {
                lockR.setVisibility(View.VISIBLE);
            } else
                lockR.setVisibility(View.GONE);

        }

        /**
         * Returns null when resourceId is not positive. Otherwise a bitmap the size of the icon is
         * filled with colorMask, and the icon is drawn over it in DST_IN mode, which keeps the
         * fill only where the icon is opaque. The result is the icon's silhouette in a single
         * color.
         */
        public Bitmap createMaskBitmap(int resourceId, String colorMask) {
            Bitmap bitmap = null;
            if (resourceId > 0) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceId);
                Bitmap mask = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);
                mask.eraseColor(Color.parseColor(colorMask));
                bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);

                Canvas c = new Canvas(bitmap);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(false);

                Matrix matrix = new Matrix();
                // The mask is made the same size as the icon, so this scale works out to 1 on both
                // axes.
                matrix.postScale((float) bm.getWidth() / (float) mask.getWidth(), (float) bm.getHeight() / (float) mask.getHeight());
                c.drawBitmap(mask, matrix, p);

                Matrix matrix1 = new Matrix();
                Xfermode dstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
                p.setXfermode(dstIn);
                c.drawBitmap(bm, matrix1, p);

                // The decoded icon and the solid mask are used only inside this method and are
                // recycled before returning.
                if (bm != null)
                    bm.recycle();
                if (mask != null)
                    mask.recycle();
            }

            return bitmap;

        }
    }

    public interface FrameAdapterInterface {
        void onClick(int position);
    }

    public void setMyInstance(FrameAdapterInterface myInstance) {
        this.myInstance = myInstance;
    }

    /**
     * Follows the device's 12- or 24-hour setting, read again each time it is called.
     */
    private static boolean is24HourMode(final Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }


    class NativeHolder extends UniversalHolder {
        ImageView imgNativeAd;
        View viewForRegistration;
        AutofitTextView txtNativeAdButtonTitle;
        AutofitTextView txtNativeAdTitle;
        AutofitTextView txtAdText;
        RelativeLayout rlMustViewHolder;
        LinearLayout llNativeItemRoot;
        ProgressBar pbLoading;

        public NativeHolder(View itemView) {
            super(itemView);
            imgNativeAd = (ImageView) itemView.findViewById(R.id.imgNativeAd);
            viewForRegistration = itemView.findViewById(R.id.viewForRegistration);
            txtNativeAdButtonTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdButtonTitle);
            txtNativeAdTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdTitle);
            txtAdText = (AutofitTextView) itemView.findViewById(R.id.txtAdText);
            rlMustViewHolder = (RelativeLayout)itemView.findViewById(R.id.rlMustViewHolder);
            llNativeItemRoot = (LinearLayout) itemView.findViewById(R.id.llNativeItemRoot);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);


            // The ad row uses the same height as design rows whenever a width was given.
            if (nativeParams != null)
                itemView.setLayoutParams(nativeParams);
        }


        public void setData(int position) {
            // style the ad like the design shown in the row just before it
            int previousPositionForBackground = position - 1 - (position-1)/3;
            int res = context.getResources().getIdentifier(data.get(previousPositionForBackground).designBackgroundPrefix + "_bg", "drawable", context.getPackageName());
            if (res > 0)
                viewForRegistration.setBackgroundResource(res);
            txtNativeAdButtonTitle.setTextColor(Color.parseColor(data.get(previousPositionForBackground).designColor));
            txtNativeAdTitle.setTextColor(Color.parseColor(data.get(previousPositionForBackground).designColor));
            txtAdText.setTextColor(Color.parseColor(data.get(previousPositionForBackground).designColor));
            txtNativeAdButtonTitle.setTypeface(data.get(previousPositionForBackground).font);
            txtNativeAdTitle.setTypeface(data.get(previousPositionForBackground).font);
            // The styling above is applied even without ads, but nothing else is bound then.
            if (nativeAds == null || nativeAds.size() == 0) return;
            // The ad's ordinal (row / 3) is reduced modulo the ad count, so each ad row shows the
            // next loaded ad and the index stays in range for any number of ads.
            position = (position / 3) % nativeAds.size();
            txtNativeAdTitle.setText(formatTitleText(nativeAds.get(position).getName()));
            txtNativeAdButtonTitle.setText(formatCallToActionText(nativeAds.get(position).getCallToAction()));
            // The ad content stays hidden behind the progress bar until the icon has finished
            // loading.
            llNativeItemRoot.setVisibility(View.INVISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            String link = nativeAds.get(position).iconLink();
            ImageLoader.getInstance().displayImage(link, imgNativeAd, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    pbLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (pbLoading != null && llNativeItemRoot != null) {
                        pbLoading.setVisibility(View.INVISIBLE);
                        llNativeItemRoot.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            // Registers the ad root with the ad's Activity-level click handling, which is why the
            // context is cast to Activity.
            nativeAds.get(position).registerViewForInteraction((Activity) context, llNativeItemRoot);
            View mustView = nativeAds.get(position).mustIncludeView(context);
            // A recycled holder may still contain the previous ad's required view, so it is
            // cleared before the new one is added.
            if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0) {
                rlMustViewHolder.removeAllViews();
            }
            if (mustView != null) {
                rlMustViewHolder.addView(mustView);
            }
        }

        /**
         * Titles longer than 20 characters are cut to their first 20 and end with an ellipsis;
         * null or empty titles are returned unchanged.
         */
        private String formatTitleText(String titleText) {
            if (titleText != null && !titleText.equalsIgnoreCase("") && titleText.length() > 20) {
                return titleText.subSequence(0, 20) + "\u2026";
            }
            return titleText;
        }

        /**
         * Labels longer than 25 characters are cut to 25 with no ellipsis; null or empty values
         * are returned unchanged.
         */
        private String formatCallToActionText(String callToActionText) {
            if (callToActionText != null && !callToActionText.equalsIgnoreCase("") && callToActionText.length() > 25) {
                return callToActionText.subSequence(0, 25).toString();
            }
            return callToActionText;
        }

    }
}
