/*
 * Draws a home-screen clock widget and keeps it current through a background service. The
 * provider's lifecycle callbacks start or stop UpdateService and store a "widgetactive" flag. The
 * service registers for minute ticks, time, date and zone changes, and connectivity changes, and
 * on each one rebuilds the whole RemoteViews. The time, date and temperature are drawn into
 * bitmaps using the font and colour held in PreferencesManager. A WeatherAsyncTaskHelper is
 * constructed on a refresh tap, on reconnecting, and at minutes :00 and :30, and the refresh
 * callback restarts the service so it redraws.
 */
package com.callanix.widget.customComponents;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.callanix.widget.MainActivity;
import com.callanix.widget.R;
import com.callanix.widget.helpers.PreferencesManager;
import com.callanix.widget.helpers.WeatherAsyncTaskHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class ClockWidget extends AppWidgetProvider implements WeatherAsyncTaskHelper.RefreshInterface {
	/**
	 * Static so the service's receiver can pass it to WeatherAsyncTaskHelper as the callback; it
	 * is assigned only in onEnabled, so it stays null in a process where that callback has not yet
	 * run.
	 */
	static ClockWidget thisClock;
	/**
	 * Action of the broadcast sent by the refresh button's PendingIntent, which update() builds;
	 * onReceive matches on it.
	 */
	public static String WIDGET_BUTTON = "android.appwidget.action.WIDGET_BUTTON";

	public Context mContext;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		// Must be set before setWidgetActive, which reaches preferences through mContext.
		mContext = context;

		setWidgetActive(false);

		// onDisabled runs when the last widget instance is removed, and stopping the service makes
		// onDestroy unregister its receiver.
		context.stopService(new Intent(context, UpdateService.class));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		mContext = context;

		setWidgetActive(true);
		thisClock = this;

		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Starting a service that is already running creates no second instance; it only delivers
		// onStart again with a non-null intent, and that redraws.
		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	public void OnRefreshFinish(Context context) {
		// Restarting the service after a weather refresh makes onStart call update(), which reads
		// the temperature preferences again.
		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget actions to onEnabled, onUpdate and
		// onDisabled before the custom action is checked.
		super.onReceive(context, intent);

		if (WIDGET_BUTTON.equals(intent.getAction())) {
			new WeatherAsyncTaskHelper(context, this);
		}
	}

	public void refreshWeather() {
		// Relies on onEnabled having run on this same instance, since that is the only place
		// mContext and thisClock are assigned.
		new WeatherAsyncTaskHelper(mContext, thisClock);
	}

	private void setWidgetActive(boolean value) {
		PreferencesManager.getInstance(mContext).setBooleanValue("widgetactive", value);
	}

	private static boolean is24HourMode(final Context context) {
		return DateFormat.is24HourFormat(context);
	}

	@SuppressLint("DefaultLocale")
	public static final class UpdateService extends Service {

		/**
		 * Built once per class and registered at runtime in onCreate, because the system delivers
		 * TIME_TICK only to receivers registered in code.
		 */
		private static final IntentFilter intentFilter;

		static {
			intentFilter = new IntentFilter();

			intentFilter.addAction("android.intent.action.TIME_TICK");
			intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
			intentFilter.addAction("android.intent.action.TIME_SET");
			intentFilter.addAction("android.intent.action.DATE_CHANGED");
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		}

		/**
		 * Replaced by reinit so that it takes the current default time zone; update() sets its
		 * time from the wall clock on every run.
		 */
		private Calendar calendar;
		private String AM;
		private String PM;

		private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				// The value of Intent.ACTION_TIME_CHANGED is "android.intent.action.TIME_SET", so
				// these three cases match the filter and rebuild the calendar and AM/PM strings
				// before the redraw; TIME_TICK matches no branch.
				if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
						|| action.equals(Intent.ACTION_DATE_CHANGED)) {
					reinit();
				} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					if (isOnline(context)) {
						new WeatherAsyncTaskHelper(getApplicationContext(), thisClock);
					}
				}

				// Each filtered action ends here, so the widget is redrawn about once a minute
				// while the service lives.
				update();
			}
		};

		@Override
		public void onCreate() {
			super.onCreate();

			// Runs before registering so calendar is non-null when the first broadcast reaches
			// update().
			reinit();

			registerReceiver(timeChangedReceiver, intentFilter);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			unregisterReceiver(timeChangedReceiver);
		}

		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);

			// The intent is null when the system restarts a sticky service it had killed; then no
			// redraw happens until the next broadcast.
			if (intent != null) {
				update();
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Started only, never bound.
			return null;
		}

		public void shared(String key, String value) {
			PreferencesManager.getInstance(getApplicationContext()).setStringValue(key, value);
		}

		private void update() {
			final RemoteViews views = new RemoteViews(getPackageName(), R.layout.design_1_layout_n);
			final java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(getApplicationContext());
			final StringBuilder timeBuffer = new StringBuilder();

			calendar.setTimeInMillis(System.currentTimeMillis());

			// "fontName" marks all five design keys: if it is absent, each key is seeded with the
			// first entry of its array; if it is present, none is touched.
			if (!PreferencesManager.getInstance(getApplicationContext()).isContain("fontName")) {
				PreferencesManager.getInstance(getApplicationContext()).setStringValue("fontName",
						getResources().getStringArray(R.array.designFont)[0]);
				PreferencesManager.getInstance(getApplicationContext()).setStringValue("designColor",
						getResources().getStringArray(R.array.designColor)[0]);
				PreferencesManager.getInstance(getApplicationContext()).setStringValue("designBGPrefix",
						getResources().getStringArray(R.array.designBackgroundPrefix)[0]);
				PreferencesManager.getInstance(getApplicationContext()).setStringValue("designIMGPrefix",
						getResources().getStringArray(R.array.designImgPrefix)[0]);
				PreferencesManager.getInstance(getApplicationContext()).setStringValue("designColorMaxPrefix",
						getResources().getStringArray(R.array.designImgMask)[0]);
			}

			// Each update() run during minute 0 or 30 of an hour constructs a weather helper, so
			// ticks alone trigger it twice an hour.
			if (calendar.get(Calendar.MINUTE) % 30 == 0) {
				new WeatherAsyncTaskHelper(this);
			}

			int res;
			res = getResources().getIdentifier(PreferencesManager.getInstance(
					getApplicationContext())
					.getStringValue("designBGPrefix", "")
					+ "_bg","drawable", getPackageName());

			// getIdentifier returns 0 when no drawable has that name, e.g. prefix "x" looks up
			// "x_bg"; the background is then left as it was.
			if (res > 0) {
				views.setImageViewResource(R.id.bgID, res);
			}

			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			double screenDiagonal = Math.sqrt(metrics.widthPixels * metrics.widthPixels
					+ metrics.heightPixels * metrics.heightPixels) / metrics.densityDpi;
			// compute the scale factor
			final float scale;
			// Pixels divided by dpi give an approximate diagonal in inches; e.g. 1080x1920 at 440
			// dpi gives sqrt(4852800)/440 ≈ 5.0, so scale = density = 2.75.
			if (screenDiagonal > 9) {
				scale = metrics.density * 2f;
			} else if (screenDiagonal > 6) {
				scale = (float) (metrics.density * 1.5);
			} else
				scale = metrics.density;

			// //
			// Time
			// ////////
			Bitmap myBitmap = Bitmap.createBitmap((int) (175 * scale + 0.5f), (int) (50 * scale + 0.5f),
					Bitmap.Config.ARGB_4444);
			// With scale 2.75 the time bitmap is (int)(481.25+0.5)=481 by (int)(137.5+0.5)=138
			// pixels, and every later size and offset is scaled the same way.
			Canvas myCanvas = new Canvas(myBitmap);
			Paint paint = new Paint();
			Typeface clock = Typeface.createFromAsset(getApplicationContext().getAssets(), PreferencesManager
					.getInstance(getApplicationContext()).getStringValue("fontName", "appFont.ttf"));

			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setTypeface(clock);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor(PreferencesManager.getInstance(getApplicationContext()).getStringValue(
					"designColor", getString(R.string.defaultDesignColor))));
			paint.setTextSize((int) (48 * scale + 0.5f));
			paint.setTextAlign(Paint.Align.CENTER);

			// DRAW HOURS
			if (!is24HourMode(getApplicationContext())) {
				// Calendar.HOUR runs 0–11, so midnight and noon show "12" and 13:05 shows "1";
				// 24-hour mode pads instead, so 9 becomes "09".
				if (calendar.get(Calendar.HOUR) == 0)
					timeBuffer.append("12");
				else
					timeBuffer.append(calendar.get(Calendar.HOUR));
			} else {
				if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
					timeBuffer.append("0");

				timeBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
			}

			timeBuffer.append(":");

			// DRAW MINUTES
			if (calendar.get(Calendar.MINUTE) < 10)
				timeBuffer.append("0");

			// Minutes are zero-padded, so 7 gives "1:07" or "09:07".
			timeBuffer.append(calendar.get(Calendar.MINUTE));

			if (!is24HourMode(getApplicationContext())) {
				// In 12-hour mode the time is centred at 77*scale, and its measured bounds place
				// the smaller am/pm suffix just after its right edge.
				Rect bounds = new Rect();
				paint.getTextBounds(timeBuffer.toString(), 0, timeBuffer.length(), bounds);

				Rect bounds2 = new Rect();
				String text = "";

				if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
					text = AM;
				} else {
					text = PM;
				}

				myCanvas.drawText(timeBuffer.toString(), (int) (77 * scale+ 0.5f), 47 * scale + 0.5f, paint);
				paint.setTextSize((int) (14 * scale + 0.5f));
				paint.getTextBounds(text, 0, text.length(), bounds2);
				paint.setTextAlign(Paint.Align.LEFT);
				// The x position is the centre plus half the time's width plus a 3*scale gap.
				// Shifting the baseline up by the time's height and down by the suffix height
				// lines the suffix's top up with the top of the digits.
				myCanvas.drawText(text, (int) (77 * scale+ 0.5f) + (bounds.width() / 2) + (3 * scale +  0.5f), 47 * scale + 0.5f - bounds.height()
						+ bounds2.height(), paint);
			} else {
				// With no suffix in 24-hour mode, the time is centred further right, at 87*scale.
				myCanvas.drawText(timeBuffer.toString(), (int) (87 * scale+ 0.5f), 47 * scale + 0.5f, paint);
			}

			views.setImageViewBitmap(R.id.timeI, myBitmap);

			// //
			// Date
			// ///////
			Bitmap myBitmap1 = Bitmap.createBitmap((int) (82 * scale + 0.5f), (int) (10 * scale + 0.5f),
					Bitmap.Config.ARGB_4444);
			// The date uses the user's locale date format, with its baseline on the bitmap's
			// bottom edge at 10*scale.
			Canvas myCanvas1 = new Canvas(myBitmap1);
			Paint paint1 = new Paint();

			paint1.setAntiAlias(true);
			paint1.setSubpixelText(true);
			paint1.setTypeface(clock);
			paint1.setTextSize(12 * scale + 0.5f);
			paint1.setColor(Color.parseColor(PreferencesManager.getInstance(getApplicationContext()).getStringValue(
					"designColor", getString(R.string.defaultDesignColor))));
			paint1.setTextAlign(Paint.Align.LEFT);

			myCanvas1.drawText(dateFormat.format(calendar.getTime()), 0, (int) (10 * scale + 0.5f), paint1);

			views.setImageViewBitmap(R.id.dateI, myBitmap1);

			// //
			// temperature
			// ///////
			Bitmap myBitmap2 = Bitmap.createBitmap((int) (90 * scale + 0.5f), (int) (25 * scale + 0.5f),
					Bitmap.Config.ARGB_4444);
			// Draws the stored "designtempvalue" as is; the empty default draws nothing.
			Canvas myCanvas2 = new Canvas(myBitmap2);
			Paint paint2 = new Paint();

			paint2.setAntiAlias(true);
			paint2.setSubpixelText(true);
			paint2.setTypeface(clock);
			paint2.setTextSize(26 * scale + 0.5f);
			paint2.setColor(Color.parseColor(PreferencesManager.getInstance(getApplicationContext()).getStringValue(
					"designColor", getString(R.string.defaultDesignColor))));
			paint2.setTextAlign(Paint.Align.LEFT);

			myCanvas2.drawText(
					PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempvalue", ""), 0,
					(int) (23 * scale + 0.5f), paint2);

			views.setImageViewBitmap(R.id.tempI, myBitmap2);

			// Resource in Drawable
			res = getResources().getIdentifier(
					PreferencesManager.getInstance(getApplicationContext()).getStringValue("designIMGPrefix", "")
							+ PreferencesManager.getInstance(getApplicationContext())
									.getStringValue("designtempicon", "_01d"), "drawable", getPackageName());
			
			Log.d("click", PreferencesManager.getInstance(getApplicationContext()).getStringValue("designIMGPrefix", "")
					+ PreferencesManager.getInstance(getApplicationContext())
							.getStringValue("designtempicon", "_01d") +"  "+String.valueOf(res));
			
			
			// The icon name is the image prefix plus "designtempicon", default "_01d", e.g. "p"
			// gives "p_01d". INVISIBLE hides a missing icon but keeps its space in the layout.
			if (res > 0) {
				views.setViewVisibility(R.id.imageWeather, View.VISIBLE);
				// "none", in any case, shows the drawable unchanged; any other value goes to
				// Color.parseColor and must be a colour it accepts, e.g. "#FFFFFF", or it throws
				// IllegalArgumentException.
				if (PreferencesManager.getInstance(getApplicationContext())
						.getStringValue("designColorMaxPrefix", "").equalsIgnoreCase("none")) {
					views.setImageViewResource(R.id.imageWeather, res);
				} else {
					views.setImageViewBitmap(R.id.imageWeather, createMaskBitmap(res,
							PreferencesManager.getInstance(getApplicationContext()).getStringValue(
									"designColorMaxPrefix", "")));
				}

			} else {
				views.setViewVisibility(R.id.imageWeather, View.INVISIBLE);
			}

			// Resource in Drawable
			res = getResources().getIdentifier(
					PreferencesManager.getInstance(getApplicationContext()).getStringValue("designIMGPrefix", "")
							+ "_info","drawable", getPackageName());

			// When no "_info" drawable exists, InfoImage keeps the image the layout gives it.
			if (res > 0) {
				if (PreferencesManager.getInstance(getApplicationContext())
						.getStringValue("designColorMaxPrefix", "").equalsIgnoreCase("none")) {
					views.setImageViewResource(R.id.InfoImage, res);
				} else {
					views.setImageViewBitmap(R.id.InfoImage, createMaskBitmap(res,
							PreferencesManager.getInstance(getApplicationContext()).getStringValue(
									"designColorMaxPrefix", "")));
				}
				
			}
			// Resource in Drawable
			res = getResources().getIdentifier(
					PreferencesManager.getInstance(getApplicationContext()).getStringValue("designIMGPrefix", "")
							+ "_refresh","drawable", getPackageName());

			if (res > 0) {
				if (PreferencesManager.getInstance(getApplicationContext())
						.getStringValue("designColorMaxPrefix", "").equalsIgnoreCase("none")) {
					views.setImageViewResource(R.id.imageRefresh, res);
				} else {
					views.setImageViewBitmap(R.id.imageRefresh, createMaskBitmap(res,
							PreferencesManager.getInstance(getApplicationContext()).getStringValue(
									"designColorMaxPrefix", "")));
				}
			}

			// //
			// Click event for refresh button
			// ///////
			Intent intent2 = new Intent(WIDGET_BUTTON);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws
			// instead of creating new ones.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageRefresh, pendingIntent);

			// //
			// Click event for open Main Activity
			// ///////
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Encoding the whole intent, extras included, as its data URI makes
			// Intent.filterEquals see the extras, so PendingIntents that differ only in extras are
			// not merged.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			final PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Every content view opens MainActivity, while imageRefresh sends the refresh
			// broadcast instead.
			views.setOnClickPendingIntent(R.id.InfoImage, pendIntent);
			views.setOnClickPendingIntent(R.id.timeI, pendIntent);
			views.setOnClickPendingIntent(R.id.dateI, pendIntent);
			views.setOnClickPendingIntent(R.id.tempI, pendIntent);
			views.setOnClickPendingIntent(R.id.imageWeather, pendIntent);
			// //
			// Redraw on all the widgets
			// ///////
			final ComponentName widget = new ComponentName(this, ClockWidget.class);

			final AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Updating by ComponentName replaces the views of every instance of this provider at
			// once.
			manager.updateAppWidget(widget, views);
		}

		/**
		 * Returns the drawable's shape filled with one flat colour, or null for a non-positive id;
		 * colorMask must be parseable by Color.parseColor.
		 */
		public Bitmap createMaskBitmap(int maskResID, String colorMask) {
			if (maskResID <=0)
				return null;
			
			Bitmap bm;

			Bitmap mask = BitmapFactory.decodeResource(getResources(), maskResID);

			Bitmap colorFill = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
			colorFill.eraseColor(Color.parseColor(colorMask));

			bm = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);

			Canvas c = new Canvas(bm);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(false);
			Matrix m = new Matrix();
			// colorFill has the mask's size, so this scale is 1.
			m.postScale((float) mask.getWidth() / colorFill.getWidth(), (float) mask.getHeight() / colorFill.getHeight());
			c.drawBitmap(colorFill, m, p);
			Matrix m2 = new Matrix();
			// keep the colour only where the drawable is opaque
			Xfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			p.setXfermode(xfer);
			// DST_IN keeps the destination colour and multiplies its alpha by the mask's alpha, so
			// the fill shows only where the drawable is opaque and the drawable's own colours are
			// dropped.
			c.drawBitmap(mask, m2, p);

			// bm holds its own copy of the drawn pixels, so both source bitmaps can be recycled
			// before returning.
			if (mask != null)
				mask.recycle();
			if (colorFill != null)
				colorFill.recycle();

			return bm;
		}

		@SuppressLint("DefaultLocale")
		private void reinit() {
			// The symbols come from the default locale and are lowercased, e.g. English "AM"/"PM"
			// become "am"/"pm"; a new Calendar picks up the current default time zone.
			final String[] ampm = new DateFormatSymbols().getAmPmStrings();
			calendar = Calendar.getInstance();
			AM = ampm[0].toLowerCase();
			PM = ampm[1].toLowerCase();
		}

		private static boolean is24HourMode(final Context context) {
			// The 12/24-hour setting is read on every call, so a change applies at the next
			// redraw.
			return DateFormat.is24HourFormat(context);
		}

		public boolean isOnline(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Returns false when there is no active network or it is not connected.
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
			return false;
		}
	}
}
