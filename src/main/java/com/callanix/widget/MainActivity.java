/*
 * Shows the current weather for a city the user types, then hands the result to the home-screen
 * clock widget. Each fetch goes through loadTemperatureData into JSONWeatherTask, which downloads
 * and parses off the main thread. Its onPostExecute writes the city, temperature, scale and icon
 * into PreferencesManager keys and rebuilds a nine-row table with the native ad after the third
 * row. onPause then broadcasts an update to every ClockWidget instance. The same activity receives
 * the CMS library's banner, native, interstitial and stickee callbacks, and drives a DRManager
 * timer that unlocks designs over time. onCreate must load settings before reading
 * timeToNextDesignInSeconds, and must migrate old unlock counts before computing how many designs
 * are unlocked.
 */
package com.callanix.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callanix.widget.customComponents.AutoResizeTextView;
import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.Constants;
import com.callanix.widget.helpers.LoadingHelper;
import com.callanix.widget.helpers.PreferencesManager;
import com.callanix.widget.helpers.TemperatureScalesConverter;
import com.callanix.widget.helpers.WeatherHttpClient;
import com.callanix.widget.models.Weather;
import com.callanix.widget.parsers.JSONWeatherParser;
import com.callanix.widget.parsers.SettingsParser;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Extending CMSActivity lets the CMS library call back the *ForActionID methods below. DRObserver
 * supplies the onTimeTick and onTimeFinish timer callbacks.
 */
public class MainActivity extends CMSActivity implements DRObserver {

    LinearLayout designsL;
    EditText cityEditText;
    Typeface font;
    AutoResizeTextView designsT;
    TextView cityLabelT,temperatureScalesT,celziusT, kelvinT, faranhT, infoT;
    LoadingHelper mLoadingHelper;
    RelativeLayout refreshR, adView;
    ProgressBar progressBar;
    /**
     * Last result delivered by onPostExecute; null after an offline or failed fetch.
     * nativeAvaiableForActionID reads it to rebuild the table when an ad arrives.
     */
    Weather weather;
    LinearLayout tempDataContainerL;
    /**
     * isRefreshButton is true only while a fetch started by the refresh button or the keyboard
     * Done action is in flight. onPostExecute shows the refresh interstitial for such fetches and
     * then clears the flag.
     */
    boolean finish=false, isRefreshButton=false;
    /**
     * Inflated once in onCreate and kept GONE until a native ad arrives. Every table rebuild
     * reinserts this same view, so its visibility alone decides whether the ad shows.
     */
    View nativeAd;
    /**
     * Lifecycle events are forwarded to the DRManager singleton together with this activity.
     */
    @Override
    public void onResume() {
        DRManager.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        DRManager.getInstance().onStop(this);
        super.onStop();
    }
    @Override
    public void onTimeTick(long millisLeft) {
        // Integer division drops the fraction, so 65400 ms logs as 65.
        Log.i("TAGG", "Preostalo vreme: " + millisLeft / 1000);
    }
    @Override
    public void onTimeFinish() {
        // Only logs on timer completion, including the count of rest rewards reported by
        // DRManager.
        Log.i("TAGG", "onTimeFinish u mainActivity");
        Log.i("TAGG", "rest: " + DRManager.getInstance().getNumberOfRestRewards(getApplicationContext()));
    }

    /**
     * Moves an unlock count kept under "unlockedKey" in the "MyPrefs" preferences into
     * PreferencesManager, adding it to what is already there. For example, old 2 plus new 1 stores
     * 3. An old value of 0 or less adds nothing and leaves the old key in place.
     */
    private void revertInfoFromOldVersion()
    {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("unlockedKey")) {

            int numberUnlockedOld=prefs.getInt("unlockedKey", 0);
            int numberUnlockedNew= PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey",0);

            if(numberUnlockedOld>0)
            {
                PreferencesManager.getInstance(getApplicationContext()).setIntValue("unlockedKey",numberUnlockedNew+numberUnlockedOld);

                prefs.edit().putInt("unlockedKey", 0).apply();
                // Once the key is removed, contains() is false on later launches, so the old count
                // is added only once.
                prefs.edit().remove("unlockedKey").apply();
            }
        }
    }

    /**
     * Order matters here: settings load before timeToNextDesignInSeconds is read, migration runs
     * before the unlock count is computed, and the views are bound before the first fetch is
     * started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdSettings.addTestDevice("2bef9a477e82cb8c8c4efe4d92743eaf");

        // Warns with a toast when the fbStartInterEmbed string is "0" and checkFromGooglePlay
        // returns false.
        if(getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0") && !CMSHelperFunctions.checkFromGooglePlay(this))
        {
            Toast.makeText(this, Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!"), Toast.LENGTH_LONG).show();
        }

        // The CMSfromServer string, compared case-insensitively with "YES", picks the boolean
        // passed to startCMS. Both branches pass the same fbStartInterEmbed value.
        if(getString(R.string.CMSfromServer).equalsIgnoreCase("YES")) {
           CMSMain.startCMS(true, this.getString(R.string.fbStartInterEmbed));
        }
        else
        {
            CMSMain.startCMS(false, this.getString(R.string.fbStartInterEmbed));
        }

        // Any exception from loading settings is swallowed, and onCreate continues with whatever
        // Constants already holds.
        SettingsParser parser = new SettingsParser(getApplicationContext());
        try {
            parser.loadSettings();
        } catch (Exception e) {
        }
        // Integer.valueOf throws NumberFormatException if this setting is missing or not an
        // integer.
        Constants.timeToNextDesignInSeconds = Integer.valueOf(Constants.getInstance().getValue("timeToNextDesignInSeconds"));

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent so it stays detached until a table rebuild adds it.
        nativeAd = inflater.inflate(R.layout.native_ad_home, null);
        nativeAd.setVisibility(View.GONE);

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Configures disk caching, RGB_565 bitmaps and a weak in-memory cache, and keeps only one
        // size of each image in memory. ImageLoader must be initialised this way before any image
        // is displayed through it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory().build();
        ImageLoader.getInstance().init(config);

        progressBar=(ProgressBar) findViewById(R.id.progressBar);

        tempDataContainerL=(LinearLayout) findViewById(R.id.tempDataContainerL);
        refreshR=(RelativeLayout) findViewById(R.id.refreshR);
        // Refreshing with an empty city does nothing. A refresh marks the fetch so that its result
        // shows the refresh interstitial.
        refreshR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityEditText.getText().toString().length() > 0) {
                    isRefreshButton=true;
                    loadTemperatureData();
                }
            }
        });
        designsL=(LinearLayout) findViewById(R.id.designsL);
        designsL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, AllDesignsActivity.class);
                startActivity(i);
            }
        });

        // Runs before numberUnlocked is computed so that migrated unlocks are counted.
        revertInfoFromOldVersion();

        String[] designNames = getResources().getStringArray(R.array.designFont);
        // Stored unlocks plus the bundled number_unlocked resource. With 3 stored, a resource
        // value of 2 and 8 design names, the total is 5 < 8, so DRManager starts with 8 - 2 = 6
        // designs and a 3600 s setting becomes 3600000 ms. Once the total reaches the design
        // count, DRManager is not initialised.
        int numberUnlocked=PreferencesManager.getInstance(getApplicationContext()).getIntValue("unlockedKey",0)+Integer.parseInt(getResources().getString(R.string.number_unlocked));

        if(numberUnlocked<designNames.length) {
            DRManager.getInstance().initDRManager(
                    getApplicationContext(),
                    designNames.length - Integer.parseInt(getResources().getString(R.string.number_unlocked)),
                    Constants.timeToNextDesignInSeconds * 1000,
                    R.drawable.ic_launcher,
                    getString(R.string.notificationTitle),
                    getString(R.string.notificationText),
                    getString(R.string.notificationText),
                    0);
        }

        adView=(RelativeLayout)findViewById(R.id.adView);
        // The banner area starts visible. bannerUnavaibleForActionID hides it when no banner is
        // available.
        adView.setVisibility(View.VISIBLE);

        // One font loaded from assets is applied to every text view here and to each inflated
        // table row and ad view.
        font=Typeface.createFromAsset(getApplicationContext().getAssets(), "appFont.ttf");

        cityLabelT=(TextView) findViewById(R.id.cityLabelT);
        temperatureScalesT=(TextView) findViewById(R.id.temperatureScalesT);
        designsT=(AutoResizeTextView) findViewById(R.id.designsT);
        celziusT=(TextView) findViewById(R.id.celziusT);
        kelvinT=(TextView) findViewById(R.id.kelvinT);
        faranhT=(TextView) findViewById(R.id.faranhT);
        infoT=(TextView) findViewById(R.id.infoT);
        cityEditText=(EditText) findViewById(R.id.cityEditText);

        cityEditText.setSingleLine(true);

        cityLabelT.setTypeface(font);
        temperatureScalesT.setTypeface(font);
        designsT.setTypeface(font);
        celziusT.setTypeface(font);
        kelvinT.setTypeface(font);
        faranhT.setTypeface(font);
        infoT.setTypeface(font);
        cityEditText.setTypeface(font);

        // Restores the city that doInBackground last saved, or an empty string on first run.
        cityEditText.setText(PreferencesManager.getInstance(getApplicationContext()).getStringValue("designcity", ""));

        // Highlights the stored scale, which defaults to "C". Any value other than C or K
        // highlights Fahrenheit.
        if(PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C").equalsIgnoreCase("C")) {
            celziusT.setTextColor(Color.parseColor("#133656"));
            celziusT.setBackgroundResource(R.drawable.scale_sel);
        }else if(PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C").equalsIgnoreCase("K")) {
            kelvinT.setTextColor(Color.parseColor("#133656"));
            kelvinT.setBackgroundResource(R.drawable.scale_sel);
        }else {
            faranhT.setTextColor(Color.parseColor("#133656"));
            faranhT.setBackgroundResource(R.drawable.scale_sel);
        }

        celziusT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only with a city entered and when Celsius is not already selected.
                // designtempvalue is rewritten at once from the stored raw temperature, and the
                // fetch then rewrites it from fresh data. The (int) cast truncates toward zero, so
                // 20.9 becomes "20°C" and -0.5 becomes "0°C".
                if (cityEditText.getText().toString().length() > 0&&!PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C").equalsIgnoreCase("C")) {
                        resetScaleButton();
                        celziusT.setTextColor(Color.parseColor("#133656"));
                        celziusT.setBackgroundResource(R.drawable.scale_sel);
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempscale", "C");
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToCelsius(PreferencesManager.getInstance(getApplicationContext()).getFloatValue("designtempvaluefloat", 0)))+"\u00B0"+"C");
                        // Scale changes refetch without triggering the refresh interstitial.
                        isRefreshButton=false;
                        loadTemperatureData();
                }
            }
        });

        kelvinT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityEditText.getText().toString().length() > 0&&!PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C").equalsIgnoreCase("K")) {
                        resetScaleButton();
                        kelvinT.setTextColor(Color.parseColor("#133656"));
                        kelvinT.setBackgroundResource(R.drawable.scale_sel);
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempscale", "K");
                    // The stored float is used unconverted for Kelvin, so 293.7 is shown as
                    // "293°K".
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) PreferencesManager.getInstance(getApplicationContext()).getFloatValue("designtempvaluefloat", 0))+"\u00B0"+"K");

                        isRefreshButton=false;
                        loadTemperatureData();
                }
            }
        });

        faranhT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityEditText.getText().toString().length() > 0&&!PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C").equalsIgnoreCase("F")) {
                        resetScaleButton();
                        faranhT.setTextColor(Color.parseColor("#133656"));
                        faranhT.setBackgroundResource(R.drawable.scale_sel);
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempscale", "F");
                    // The same truncating cast applies after conversion to Fahrenheit.
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToFahrenheit(PreferencesManager.getInstance(getApplicationContext()).getFloatValue("designtempvaluefloat", 0))) + "\u00B0" + "F");
                    isRefreshButton=false;
                        loadTemperatureData();
                }
            }
        });

        // Any editor action clears the table. An empty field shows the type-your-city hint. A
        // non-empty field shows the click-refresh hint, and only the Done action starts a fetch,
        // which counts as a refresh.
        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(cityEditText.getText().toString().length()==0)
                {
                    tempDataContainerL.removeAllViews();

                    infoT.setVisibility(View.VISIBLE);
                    infoT.setText(getString(R.string.typeyourCityHint));
                }
                else  {
                    tempDataContainerL.removeAllViews();

                    infoT.setVisibility(View.VISIBLE);
                    infoT.setText(getString(R.string.clickRefrreshHint));

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        isRefreshButton=true;
                        loadTemperatureData();
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        // On launch, a saved city is fetched right away with the refresh flag cleared, so no
        // interstitial follows the startup load.
        if(cityEditText.getText().length()==0) {
            infoT.setVisibility(View.VISIBLE);
            infoT.setText(getString(R.string.typeyourCityHint));
        }else {
            isRefreshButton=false;
            loadTemperatureData();
        }

        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");
        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

        // Created last in onCreate, which is why hideLoading checks for null.
        mLoadingHelper = new LoadingHelper(
                (RelativeLayout) findViewById(R.id.loadingContainerR),
                (ProgressBar) findViewById(R.id.progressBarLoading));

    }

    @Override
    public void hideLoading() {
        if (mLoadingHelper != null) {
            mLoadingHelper.hideLoading();
        }
    }
    /**
     * Set on the first back press that the CMS does not consume. After that, a consumed back press
     * or the closing of the exit interstitial finishes the activity.
     */
    boolean cmsShouldExit=false;

    @Override
    public  void bannerAvaiableForActionID(String actionId)
    {
        // The banner is looked up by the cms_banner string, not by the actionId passed in. It
        // replaces any previous banner, and a null result leaves the current one in place.
        ViewGroup adLayout=CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));

        if(adLayout!=null) {
            adView.removeAllViews();
            adView.addView(adLayout);
        }
    }

    @Override
    public  void bannerUnavaibleForActionID(String actionId)
    {
        if(this.adView!=null)
            adView.setVisibility(View.GONE);
    }

    /**
     * Broadcasts a widget update whenever the activity pauses, so placed widgets pick up the
     * preferences written during this session.
     */
    @Override
    public void onPause() {
        super.onPause();

        updateWidget();
    }

    /**
     * Only the first ad in the returned list is used: its title and call to action fill the views,
     * its container is registered for clicks, and any view it requires is added to chViewId.
     */
    @Override
    public  void nativeAvaiableForActionID(String actionId)
    {
        if(nativeAd==null)
        {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            nativeAd = inflater.inflate(R.layout.native_ad_home, null);
        }

        ArrayList<CMSAd> nativeAds= CMSMain.getNativeAdsForActionID(this, actionId);

        if(nativeAds.size()>0)
        {
            RelativeLayout nativeContainerR = (RelativeLayout) nativeAd.findViewById(R.id.nativeContainerR);
            TextView adLabelT = (TextView) nativeAd.findViewById(R.id.adLabelT);
            adLabelT.setTypeface(font);
            AutoResizeTextView adTitle = (AutoResizeTextView) nativeAd.findViewById(R.id.adTitle);
            adTitle.setTypeface(font);
            adTitle.setText(nativeAds.get(0).getName());
            AutoResizeTextView buttonAd = (AutoResizeTextView) nativeAd.findViewById(R.id.adButton);
            buttonAd.setTypeface(font);
            buttonAd.setText(nativeAds.get(0).getCallToAction());

            nativeAds.get(0).registerViewForInteraction(this, nativeContainerR);

            View mustView=nativeAds.get(0).mustIncludeView(this);
            RelativeLayout chViewId=(RelativeLayout) nativeAd.findViewById(R.id.chViewId);
            if(mustView!=null)
                chViewId.addView(mustView);

            // The table is rebuilt only the first time the ad becomes visible, and only when a
            // city and a loaded weather are present. The ad goes after the third row
            // (temperature), as in onPostExecute.
            if (nativeAd.getVisibility() == View.GONE) {
                nativeAd.setVisibility(View.VISIBLE);
                if (cityEditText.getText().toString().length() > 0 && weather != null) {
                    tempDataContainerL.removeAllViews();

                    for (int i = 0; i < 9; i++) {
                        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.temperature_table_item, null, false);
                        AutoResizeTextView labelaT = (AutoResizeTextView) row.findViewById(R.id.tekstLabel1);
                        AutoResizeTextView valueT = (AutoResizeTextView) row.findViewById(R.id.tekstLabel2);

                        labelaT.setTypeface(font);
                        valueT.setTypeface(font);

                        switch (i) {
                            case 0: {
                                labelaT.setText(getString(R.string.location));
                                valueT.setText(weather.location.getCity() + "," + weather.location.getCountry());
                                valueT.setMaxLines(2);
                            }break;
                            case 1:{
                                labelaT.setText(getString(R.string.descriptionLabel));
                                valueT.setText(weather.currentCondition.getDescr());
                            }break;
                            case 2:{
                                labelaT.setText(getString(R.string.temperatureLabel));
                                valueT.setText(PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempvalue", ""));
                            }break;
                            case 3:{
                                labelaT.setText(getString(R.string.pressureLabel));
                                valueT.setText(String.valueOf(weather.currentCondition.getPressure()) + " hpa");
                            }break;
                            case 4:{
                                labelaT.setText(getString(R.string.humidityLabel));
                                valueT.setText(String.valueOf(weather.currentCondition.getHumidity()) + " %");
                            }break;
                            case 5:{
                                labelaT.setText(getString(R.string.cloudinessLabel));
                                valueT.setText(String.valueOf(weather.clouds.getPerc()) + " %");
                            }break;
                            case 6:{
                                labelaT.setText(getString(R.string.windspeedLabel));
                                valueT.setText(String.valueOf(weather.wind.getSpeed()) + " mps");
                            }break;
                            case 7: {
                                labelaT.setText(getString(R.string.sunruseLabel));
                                // Sunrise is multiplied by 1000 to get the milliseconds Date
                                // expects, then formatted as HH:mm:ss in the device time zone.
                                long sunrise=weather.location.getSunrise()*1000L;
                                Date date = new Date(sunrise);
                                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                                format.setTimeZone(TimeZone.getDefault());
                                valueT.setText(format.format(date));
                            }break;
                            case 8:{
                                labelaT.setText(getString(R.string.sunsetLabel));
                                // Converted and formatted in the same way as sunrise.
                                long sunset=weather.location.getSunset()*1000L;
                                Date date = new Date(sunset);
                                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                                format.setTimeZone(TimeZone.getDefault());
                                valueT.setText(format.format(date));
                            }break;
                        }
                        tempDataContainerL.addView(row);

                        if (i == 2)
                            tempDataContainerL.addView(nativeAd);
                    }
                }
            }
        }
    }

    /**
     * Hides the keyboard, clears the table, shows the progress bar and starts a new
     * JSONWeatherTask with the current text. Each task's onPostExecute rebuilds the table on its
     * own.
     */
    public void loadTemperatureData()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);

        tempDataContainerL.removeAllViews();
        infoT.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new JSONWeatherTask().execute(cityEditText.getText().toString());
    }

    /**
     * Puts all three scale buttons back in the unselected style before the caller highlights one.
     */
    public void resetScaleButton()
    {
        kelvinT.setTextColor(Color.parseColor("#ffffff"));
        kelvinT.setBackgroundResource(R.drawable.scale);
        faranhT.setTextColor(Color.parseColor("#ffffff"));
        faranhT.setBackgroundResource(R.drawable.scale);
        celziusT.setTextColor(Color.parseColor("#ffffff"));
        celziusT.setBackgroundResource(R.drawable.scale);
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to ClockWidget with the ids of every placed
     * instance. With none placed, the array is empty.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, ClockWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), ClockWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
    /**
     * Returns false when there is no active network. A connecting network counts as online, so the
     * request may still fail and leave the result null.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Fetches and parses the weather off the main thread. The result is returned, and
     * onPostExecute stores it in the activity field on the main thread.
     */
    public class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

        @Override
        protected Weather doInBackground(String... params) {
            // Starts from null so that an offline device or a failed request returns null.
            // onPostExecute treats null as the internet-error case.
            Weather weather = null;

            try {
                if (isOnline(MainActivity.this)) {
                    // The city is saved only when online and before the request. A city that then
                    // fails or is not found stays stored, even though onPostExecute clears the
                    // text field.
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("designcity", params[0]);
                    // Any exception from the request or the parser is caught below, and null is
                    // returned.
                    String data = new WeatherHttpClient().getWeatherData(params[0]);
                    weather = JSONWeatherParser.getWeather(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return weather;
        }

        @Override
        protected void onPostExecute(Weather weather) {
            super.onPostExecute(weather);
            // Also stores null, so that a later native ad does not rebuild the table from an
            // earlier result.
            MainActivity.this.weather = weather;
            try {
                progressBar.setVisibility(View.GONE);

                if (weather != null) {
                    // A parsed result without a location is treated as an unknown city: the hint
                    // is shown and the text field is cleared.
                    if(weather.location==null) {
                        tempDataContainerL.removeAllViews();
                        infoT.setVisibility(View.VISIBLE);
                        infoT.setText(getString(R.string.cityNotFound));
                        cityEditText.setText("");
                    }
                    else {
                        // The icon code is stored with a leading underscore, so a code v becomes
                        // "_v". An empty string is stored on the error path.
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempicon", "_" + weather.currentCondition.getIcon());
                        // The raw temperature is kept so the scale buttons can reformat it without
                        // a new fetch. The Kelvin branch shows it unconverted, so this code treats
                        // it as kelvin.
                        PreferencesManager.getInstance(getApplicationContext()).setFloatValue("designtempvaluefloat", weather.temperature.getTemp());
                        String type = PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempscale", "C");
                        if (type.equalsIgnoreCase("C")) {
                            PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToCelsius(weather.temperature.getTemp())) + "\u00B0" + "C");
                        } else if (type.equalsIgnoreCase("K")) {
                            PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) weather.temperature.getTemp()) + "\u00B0" + "K");
                        } else {
                            PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue", String.valueOf((int) TemperatureScalesConverter.kelvinToFahrenheit(weather.temperature.getTemp())) + "\u00B0" + "F");
                        }

                        infoT.setVisibility(View.GONE);
                        // removeAllViews also detaches nativeAd from the previous table. A view
                        // can have only one parent, so without this step addView would throw.
                        tempDataContainerL.removeAllViews();
                        // Rows in order: location, description, temperature, pressure, humidity,
                        // cloudiness, wind speed, sunrise, sunset. nativeAd takes no space while
                        // GONE.
                        for (int i = 0; i < 9; i++) {
                            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.temperature_table_item, null, false);
                            AutoResizeTextView labelaT = (AutoResizeTextView) row.findViewById(R.id.tekstLabel1);
                            AutoResizeTextView valueT = (AutoResizeTextView) row.findViewById(R.id.tekstLabel2);

                            labelaT.setTypeface(font);
                            valueT.setTypeface(font);

                            switch (i) {
                                case 0: {
                                    labelaT.setText(getString(R.string.location));
                                    valueT.setText(weather.location.getCity() + "," + weather.location.getCountry());
                                    valueT.setMaxLines(2);
                                }
                                break;
                                case 1: {
                                    labelaT.setText(getString(R.string.descriptionLabel));
                                    valueT.setText(weather.currentCondition.getDescr());
                                }
                                break;
                                case 2: {
                                    labelaT.setText(getString(R.string.temperatureLabel));
                                    valueT.setText(PreferencesManager.getInstance(getApplicationContext()).getStringValue("designtempvalue", ""));
                                }
                                break;
                                case 3: {
                                    labelaT.setText(getString(R.string.pressureLabel));
                                    valueT.setText(String.valueOf(weather.currentCondition.getPressure()) + " hpa");
                                }
                                break;
                                case 4: {
                                    labelaT.setText(getString(R.string.humidityLabel));
                                    valueT.setText(String.valueOf(weather.currentCondition.getHumidity()) + " %");
                                }
                                break;
                                case 5: {
                                    labelaT.setText(getString(R.string.cloudinessLabel));
                                    valueT.setText(String.valueOf(weather.clouds.getPerc()) + " %");
                                }
                                break;
                                case 6: {
                                    labelaT.setText(getString(R.string.windspeedLabel));
                                    valueT.setText(String.valueOf(weather.wind.getSpeed()) + " mps");
                                }
                                break;
                                case 7: {
                                    labelaT.setText(getString(R.string.sunruseLabel));
                                    long sunrise = weather.location.getSunrise() * 1000L;
                                    Date date = new Date(sunrise);
                                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                                    format.setTimeZone(TimeZone.getDefault());
                                    valueT.setText(format.format(date));
                                }
                                break;
                                case 8: {
                                    labelaT.setText(getString(R.string.sunsetLabel));
                                    long sunset = weather.location.getSunset() * 1000L;
                                    Date date = new Date(sunset);
                                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                                    format.setTimeZone(TimeZone.getDefault());
                                    valueT.setText(format.format(date));
                                }
                                break;
                            }
                            tempDataContainerL.addView(row);

                            if (i == 2)
                                tempDataContainerL.addView(nativeAd);
                        }
                    }
                } else {
                    // A null result means offline or failed. The city field is cleared, and the
                    // widget's text and icon preferences are set to the no-data value and an empty
                    // icon.
                    tempDataContainerL.removeAllViews();
                    infoT.setVisibility(View.VISIBLE);
                    infoT.setText(getString(R.string.internetError));
                    cityEditText.setText("");
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempvalue",getString(R.string.noDataValue));
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("designtempicon","");
                }

                // Only fetches started by refresh or Done show this interstitial. Exceptions while
                // updating the UI are printed and swallowed.
                if(isRefreshButton)
                    CMSMain.showInterstitialForActionID(MainActivity.this, getString(R.string.cms_refresh));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // Cleared after every result, including after an exception, so the next fetch starts
            // unmarked.
            isRefreshButton=false;
        }
    }

    /**
     * If the CMS consumes the press, the activity finishes only when an exit was already
     * requested. Otherwise an exit is requested and the exit interstitial is tried: if none is
     * shown the activity finishes now, and if one is shown, fullScreenADclosedForActionID finishes
     * it when the ad closes.
     */
    @Override
    public void onBackPressed() {
        finish=true;

        if(CMSMain.onBackPressed())
        {
            if(cmsShouldExit)
                finish();
        }
        else {
            cmsShouldExit = true;
            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit)))
                finish();
        }
    }

    @Override
    public  void fullScreenADclosedForActionID(String actionId)
    {
        // The action id is compared case-insensitively, and the activity finishes only after an
        // exit was requested by a back press.
        if(actionId.equalsIgnoreCase(getString(R.string.cms_app_exit)) && cmsShouldExit)
            finish();
    }

    @Override
    public  void stickeeAvaiableForActionID(String actionId)
    {
        // Both the superclass and showStickee receive the cms_stickeez id rather than the incoming
        // actionId. Exceptions from showing are ignored.
        super.stickeeAvaiableForActionID(getString(R.string.cms_stickeez));
        try{
            CMSMain.showStickeeForActionID(this, getString(R.string.cms_stickeez));}catch (Exception ee){}
    }

    @Override
    public  void stickeeViewAvaiableForActionID(String actionId)
    {
        super.stickeeViewAvaiableForActionID(actionId);
        // The layout may lack stickyR, hence the null check. A non-null sticky view replaces
        // whatever the container held.
        RelativeLayout stickyR=(RelativeLayout) findViewById(R.id.stickyR);
        if(stickyR!=null) {
            ViewGroup stickyView=CMSMain.stickyViewForActionID(this,getString(R.string.cms_stickeez));
            if(stickyView!=null) {
                stickyR.removeAllViews();
                stickyR.addView(stickyView);
            }
        }
    }

}
