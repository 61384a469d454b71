/*
 * Shows one city's weather inside a pull-to-refresh scroll view: current temperature and status, a
 * five-day strip of dates, icons and temperatures, a min/max chart and a grid of life indices.
 * Displayed data is read from the local weather store on a worker thread in notifyRefresh and
 * handed through the Handler to updateViews, which fills the widgets on the Handler's thread. When
 * the network is reachable, a pull starts ForceUpdateThread, which downloads forecasts and current
 * conditions, stores them and reports back through the Handler. A successful report runs
 * notifyRefresh again, and every report resets the pull header. An optional listener hears about
 * view updates and finished refreshes.
 */
package com.lenovo.android.calendar.weather;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.WeatherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.LanguageUtils;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainWeatherInfoView extends RefreshScrollView {
    /**
     * Callback that gets this view's city index and an action code. The Handler passes
     * ACTION_UPDATE_VIEW with true after the views are filled, and ACTION_REFRESH_FINISH with the
     * sync result when the forecast-finish message arrives.
     */
    public static interface OnUpdateStatusChangeListener {
        void onUpdateStatusChanged(int cityIndex, int action, boolean success);
    }

    /**
     * Identity of the shown city. serverId keys every WeatherApi read and sync, and timeZone,
     * given to WeatherDateUtil, decides which day column each forecast falls in and how dates are
     * printed.
     */
    private final String serverId;
    private final String cityName;
    private final int timeZone;
    private Activity activity;

    private LayoutInflater inflater;
    private ImageView statusImage;
    private CubicLineView chartView;
    private TextView statusText;
    private TextView tempTodayText;
    private TextView cityNameText;
    /**
     * Background drawable for today's weather. It keeps this default until updateViews finds a
     * forecast inside today's window, and updateHeader returns it.
     */
    private int backgroundResId = R.drawable.appbg_sunny0;

    private ViewGroup lifeIndexContainer;
    private View forecastInfoView;

    /**
     * Set true when ForceUpdateThread posts its start message and false when a finish message is
     * handled; only the Handler writes it.
     */
    private boolean refreshing = false;
    private boolean hasForecast = false;

    private OnUpdateStatusChangeListener updateStatusListener;
    /**
     * One detail link per day column, slot 0 for today through slot 4. The slots are cleared at
     * the start of every non-empty update, so a day with no matching forecast stays null.
     */
    private String[] forecastLinks = new String[5];
    /**
     * Built in updateViews: the city name, then one "MM-dd status" line per matched day, starting
     * from today's entry.
     */
    private String forecastSummary;
    private final int cityIndex;
    private TextView windText;

    /**
     * Localized "updated at" text from the first forecast's publish time; each non-empty update
     * first sets it to a single space.
     */
    private String updateTimeText;

    /**
     * Message codes for the Handler. ACTION_REFRESH_FINISH and ACTION_UPDATE_VIEW are also the
     * action codes passed to the listener.
     */
    private static final int ACTION_START_REFRESH = 1;
    private static final int ACTION_REFRESH_FINISH = 2;
    private static final int ACTION_REFRESH_FORECAST_FINISH = 3;
    private static final int ACTION_UPDATE_VIEW = 4;

    /**
     * Parallel tables indexed by LifeIndex.mType: entry n of the names matches entry n of the
     * icons, so both must keep the same eight-item order, and any mType outside 0..7 would throw.
     */
    private final int[] indexNameRes = { R.string.wea_zxw,
            R.string.wea_ssd, R.string.wea_xcz, R.string.wea_chy,
            R.string.wea_cold, R.string.wea_sport, R.string.wea_umbra,
            R.string.wea_insol };

    private final int[] indexIconRes = { R.drawable.wea_zxw,
            R.drawable.wea_ssd, R.drawable.wea_xcz, R.drawable.wea_chy,
            R.drawable.wea_cold, R.drawable.wea_sport, R.drawable.wea_umbra,
            R.drawable.wea_insol };

    /**
     * Chart data shared with chartView. The same list object is handed to the chart; updateViews
     * clears it, refills it through addChartItem and then pushes it again with
     * setWeatherChartInfo.
     */
    List<DayForecast> chartItems = new ArrayList<DayForecast>();

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this view. Worker threads post here so that widget and field updates happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case ACTION_START_REFRESH:
                refreshing = true;
                break;
            case ACTION_REFRESH_FINISH:
                refreshing = false;
                // The sync result arrives boxed in msg.obj. reset() runs in both branches, so the
                // pull header is returned whatever the outcome.
                boolean isSuccess = (Boolean) msg.obj;
                if (isSuccess) {
                    // On success the newly stored data is read back from the local store, which
                    // ends in an ACTION_UPDATE_VIEW message.
                    notifyRefresh();
                    SmplToast.show(
                            activity,
                            String.format(
                                    getResources().getString(
                                            R.string.toast_refresh_success),
                                    cityName));
                } else {
                    SmplToast.show(
                            activity,
                            String.format(
                                    getResources().getString(
                                            R.string.toast_refresh_failure),
                                    cityName));
                }
                reset();
                break;
            // Reports a finished refresh to the listener under the ACTION_REFRESH_FINISH code,
            // with no toast and no reload.
            case ACTION_REFRESH_FORECAST_FINISH:

                refreshing = false;
                boolean succ = (Boolean) msg.obj;
                if (updateStatusListener != null) {
                    updateStatusListener.onUpdateStatusChanged(cityIndex,
                            ACTION_REFRESH_FINISH, succ);
                }
                break;

            case ACTION_UPDATE_VIEW:
                // Payload is the list read in notifyRefresh. It may be null, and updateViews then
                // only resizes the temperature text.
                ArrayList<Forcast> forcastList = (ArrayList<Forcast>) msg.obj;
                updateViews(forcastList);
                // The listener hears about every view update, including one built from a null or
                // empty list.
                if (updateStatusListener != null) {
                    updateStatusListener.onUpdateStatusChanged(cityIndex,
                            ACTION_UPDATE_VIEW, true);
                }
                break;
            default:
                break;
            }

        }
    };

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns reporting
     * off because the Handler checks for null.
     */
    public void setOnUpdateStatusChangeListener(
            OnUpdateStatusChangeListener listener) {
        updateStatusListener = listener;
    }

    /**
     * The fields must be set before initView, because initView calls notifyRefresh, whose worker
     * thread reads serverId and activity.
     */
    public MainWeatherInfoView(Activity activity, AttributeSet attrs,
            String serverId, String cityName, int timeZone, int cityIndex) {

        super(activity, attrs);

        this.serverId = serverId;
        this.cityName = cityName;
        this.timeZone = timeZone;
        this.activity = activity;
        this.cityIndex = cityIndex;

        initView();
        if (hasForecast) {
            startForceUpdate();
        }
    }

    /**
     * Convenience constructor that takes the server id, name and time zone from a saved AddedCity
     * and passes null attributes.
     */
    public MainWeatherInfoView(Activity activity, AddedCity addCity, int index) {
        this(activity, null, addCity.getmCityServerId(),
                addCity.getmCityName(), addCity.getmTimeZone(), index);

    }

    /**
     * Wires the pull callbacks, inflates the content into the scroll view and looks up the
     * widgets. It must finish before any Handler message is handled, because updateViews uses
     * every widget field without null checks.
     */
    private void initView() {

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setFillViewport(true);
        setonRefreshListener(new RefreshListener() {

            @Override
            public void onRefresh() {

                // show a toast instead of refreshing when there is no network
                if (!HttpHelper.netable(activity)) {
                    CustomToast.showToast(activity, R.string.netErrorMsg);
                    // reset() is needed here because no ForceUpdateThread runs, so no finish
                    // message would arrive to reset the header.
                    reset();
                } else {
                    startForceUpdate();
                }

            }
        });
        setOnPullMoveListener(new PullMoveListener() {

            @Override
            public void onTouch() {

            }

            @Override
            public void onRefreshing(int headContentHeight) {
                // While a refresh runs, the chart's bottom padding is set to minus the header
                // height; onReset sets it back to zero.
                chartView.setPadding(0, 0, 0, -headContentHeight);

            }

            @Override
            public void onReset() {
                chartView.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onPulling(int tempY, int startY, int RATIO) {
                // Example: tempY 400, startY 100 and RATIO 3 give padding 100, so the chart's
                // bottom padding becomes -100 and moves a third as far as the finger.
                int padding = (tempY - startY) / RATIO;
                chartView.setPadding(0, 0, 0, -padding);
            }

            @Override
            public void onRelease(int tempY, int startY, int RATIO) {
                int padding = (tempY - startY) / RATIO;
                chartView.setPadding(0, 0, 0, -padding);
            }
        });

        ViewGroup contentLayout = (ViewGroup) inflater.inflate(
                R.layout.main_weather_info_view_content, null);

        // The content goes in through addChildView, and the findViewById lookups below rely on it
        // being attached first.
        addChildView(contentLayout);

        forecastInfoView = findViewById(R.id.forcast_info);

        forecastInfoView.setBackgroundResource(R.color.area_cubicline_below);

        // The thin typeface is set on both the temperature number and its unit so the two match.
        String font = "sans-serif-thin";
        tempTodayText = (TextView) findViewById(R.id.mainTempTodayText);
        TextView mMainCelText = (TextView) findViewById(R.id.mainTempCel);

        Typeface tf = Typeface.create(font, Typeface.NORMAL);
        tempTodayText.setTypeface(tf);
        mMainCelText.setTypeface(tf);

        cityNameText = (TextView) findViewById(R.id.mainCityNameText);
        statusImage = (ImageView) findViewById(R.id.mainStatusImg);

        statusText = (TextView) findViewById(R.id.mainStatusText);

        detailMoreLayout = (RelativeLayout) findViewById(R.id.weather_detail_more);
        lifeIndexContainer = (ViewGroup) findViewById(R.id.rl_zs);

        chartView = (CubicLineView) findViewById(R.id.lineView);

        // When the layout has no chart, a detached CubicLineView is created so later padding and
        // setWeatherChartInfo calls still have a target; either way the chart gets the shared
        // chartItems list.
        if (chartView == null) {
            chartView = new CubicLineView(activity, chartItems);
        } else {
            chartView.setWeatherChartInfo(chartItems);
        }
        windText = (TextView) findViewById(R.id.wind_value);

        // Starts the first load from the local store.
        notifyRefresh();
    }

    /**
     * Returns the background chosen from today's weather, or the default sunny one until a
     * forecast for today has been shown.
     */
    public int updateHeader() {
        return backgroundResId;

    }

    /**
     * The store read happens off the Handler's thread. Its result, null or not, is always posted
     * as ACTION_UPDATE_VIEW.
     */
    public void notifyRefresh() {

        new Thread("MainWeatherInfoViewUpdateView") {
            @Override
            public void run() {

                ArrayList<Forcast> forcastList = WeatherApi.getForcasts(
                        activity, serverId);

                Message msg = handler.obtainMessage(ACTION_UPDATE_VIEW);
                msg.obj = forcastList;
                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Runs on the Handler's thread. It first labels the five date columns, then places the first
     * five forecasts into those columns by epoch date, filling icons, temperatures, summary, links
     * and chart data.
     */
    private void updateViews(ArrayList<Forcast> forcastList) {

        int timeZone = this.timeZone;

        cityNameText.setText(cityName);

        Calendar cal = Calendar.getInstance();
        // Holds the city's local date so the weekday labels match the date labels.
        Calendar weekCal = Calendar.getInstance();
        // The current instant is printed as yyyy-MM-dd in the city zone and split on "-". The
        // printed month is 1-based, so it is reduced by one for Calendar's 0-based month before
        // weekCal is set.
        String[] zoneDate = WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "yyyy-MM-dd", timeZone).split("-");
        weekCal.set(Integer.parseInt(zoneDate[0]),
                Integer.parseInt(zoneDate[1]) - 1, Integer.parseInt(zoneDate[2]));

        TextView day0date = (TextView) findViewById(R.id.day0date);
        day0date.setText(WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "MM-dd", timeZone));
        TextView day0week = (TextView) findViewById(R.id.day0week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the 0 to 6
        // index passed to getWeekdayName.
        day0week.setText(WeatherDateUtil.getWeekdayName(activity,
                weekCal.get(Calendar.DAY_OF_WEEK) - 1));

        // cal is shifted in device time and reformatted in the city zone, while weekCal steps the
        // already-zoned date, so each column's date and weekday advance one day together.
        cal.add(Calendar.DATE, 1);
        weekCal.add(Calendar.DATE, 1);

        TextView day1date = (TextView) findViewById(R.id.day1date);
        day1date.setText(WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "MM-dd", timeZone));
        TextView day1week = (TextView) findViewById(R.id.day1week);
        day1week.setText(WeatherDateUtil.getWeekdayName(activity,
                weekCal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DATE, 1);
        weekCal.add(Calendar.DATE, 1);

        TextView day2date = (TextView) findViewById(R.id.day2date);
        day2date.setText(WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "MM-dd", timeZone));
        TextView day2week = (TextView) findViewById(R.id.day2week);
        day2week.setText(WeatherDateUtil.getWeekdayName(activity,
                weekCal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DATE, 1);
        weekCal.add(Calendar.DATE, 1);

        TextView day3date = (TextView) findViewById(R.id.day3date);
        day3date.setText(WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "MM-dd", timeZone));
        TextView day3week = (TextView) findViewById(R.id.day3week);
        day3week.setText(WeatherDateUtil.getWeekdayName(activity,
                weekCal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DATE, 1);
        weekCal.add(Calendar.DATE, 1);

        TextView day4date = (TextView) findViewById(R.id.day4date);
        day4date.setText(WeatherDateUtil.formatEpochInZone(
                cal.getTime().getTime() / 1000, "MM-dd", timeZone));
        TextView day4week = (TextView) findViewById(R.id.day4week);
        day4week.setText(WeatherDateUtil.getWeekdayName(activity,
                weekCal.get(Calendar.DAY_OF_WEEK) - 1));

        Logging.d("MainWeatherInfoView updateView forcastList=" + forcastList);
        // With no stored forecasts, only the temperature text is resized; every other widget keeps
        // what it showed before.
        if (forcastList != null && forcastList.size() > 0) {
            Logging.d("MainWeatherInfoView updateView forcastList.size()="
                    + forcastList.size());
            hasForecast = true;
            // Cleared so that a day missing from this update does not keep an older link.
            forecastLinks[0] = null;
            forecastLinks[1] = null;
            forecastLinks[2] = null;
            forecastLinks[3] = null;
            forecastLinks[4] = null;
            forecastSummary = null;

            updateTimeText = " ";

            // Emptied first because addChartItem only appends.
            chartItems.clear();

            long todayBegin = WeatherDateUtil.getDayStartSeconds(timeZone);
            long todayEnd = WeatherDateUtil.getDayEndSeconds(timeZone);

            // day ranges in seconds, one day = 86400
            long day1Begin = todayBegin + 86400L;
            long day1End = todayEnd + 86400L;

            // Example: if todayBegin is T, day 2 covers T+172800 through todayEnd+172800. A
            // forecast whose epoch date falls outside all five windows is skipped.
            long day2Begin = todayBegin + 172800L;
            long day2End = todayEnd + 172800L;

            long day3Begin = todayBegin + 259200L;
            long day3End = todayEnd + 259200L;

            long day4Begin = todayBegin + 345600L;
            long day4End = todayEnd + 345600L;

            // Only the first five list entries are examined. Each one is placed by its date, not
            // by its position in the list.
            for (int i = 0; i < forcastList.size() && i < 5; i++) {
                Forcast forcast = forcastList.get(i);

                long time = forcast.getmEpochDate();
                int weatherIdDay = forcast.getmWeatherIdDay();
                int weatherIdNight = forcast.getmWeatherIdNight();
                // A single id derived from the day and night ids drives both the icon and the
                // background.
                int weatherId = WeatherResources
                        .getWorstWeatherId(weatherIdDay, weatherIdNight);

                String status = forcast.getmWeatherDay();
                String statusNight = forcast.getmWeatherNight();
                // Day and night texts are joined with the localized "to" string only when they
                // differ. For example, "Sunny" and "Cloudy" become "Sunny" + to + "Cloudy", while
                // equal texts appear once.
                if (!status.equals(statusNight)) {
                    status = status + activity.getString(R.string.weather_to)
                            + statusNight;
                }
                // The update time comes from the first entry only, whichever day that entry
                // belongs to.
                if (i == 0) {
                    // set update date
                    long updateTime = forcast.getmPublishTime();
                    String timeStr;
                    // Shows HH:mm when the publish time is on the city's current day, and MM-dd
                    // otherwise.
                    if (WeatherDateUtil.isToday(updateTime, timeZone)) {
                        timeStr = WeatherDateUtil.formatEpoch(updateTime,
                                "HH:mm");
                    } else {
                        timeStr = WeatherDateUtil.formatEpoch(updateTime,
                                "MM-dd");
                    }

                    setLastUpdateTime(timeStr);
                    updateTimeText = activity.getString(R.string.update_at,
                            timeStr);
                }

                // Today's column also drives the header: background, status with max/min
                // temperature, current temperature, large icon, wind and life indices.
                if (time >= todayBegin && time <= todayEnd) {

                    // Today's entry starts the summary with the city name, and later days append
                    // to it.
                    forecastSummary = cityName + "\n";
                    forecastSummary = forecastSummary
                            + WeatherDateUtil.formatEpochInZone(time, "MM-dd",
                                    timeZone) + " ";
                    forecastSummary = forecastSummary + status + "\n";

                    backgroundResId = WeatherResources.getBackgroundResId(
                            activity, weatherId, true);

                    status += " "
                            + WeatherConfig.getTemperatureValue(activity,
                                    forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + " / "
                            + WeatherConfig.getTemperatureValue(activity,
                                    forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity);
                    statusText.setText(status);
                    statusText.setVisibility(View.VISIBLE);

                    // Current conditions are read from the store here, on the Handler's thread.
                    // When present, the live temperature and its unit are shown at 54dip;
                    // otherwise the text is only set to 34sp.
                    CurrentConditions currentConditions = WeatherApi
                            .getCurrentConditions(activity, serverId);
                    if (currentConditions != null) {
                        String tempString = WeatherConfig.getTemperatureValue(
                                activity, currentConditions.getmTemperature());
                        tempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                54);
                        tempTodayText.setText(tempString);

                        TextView mainTempCel = (TextView) findViewById(R.id.mainTempCel);
                        mainTempCel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                54);
                        mainTempCel.setVisibility(View.VISIBLE);

                    } else {
                        tempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                34);

                    }

                    statusImage.setImageResource(WeatherResources
                            .getIconResId(activity, weatherId));

                    ImageView day0img = (ImageView) findViewById(R.id.day0img);
                    day0img.setImageResource(WeatherResources.getIconResId(
                            activity, weatherId));

                    day0img.setContentDescription(status);
                    // Copied into a final local so the click listener can show the full status,
                    // temperatures included, as a toast.
                    final String StatusTx = status;
                    day0img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            SmplToast.show(activity, StatusTx);

                        }
                    });

                    TextView day0temp = (TextView) findViewById(R.id.day0temp);

                    day0temp.setText(WeatherConfig.getTemperatureValue(
                            activity, forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + "/"
                            + WeatherConfig.getTemperatureValue(
                                    activity, forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity));

                    // Chart indexes run from 1 for today to 5 for the fourth day after it.
                    addChartItem(forcast, 1);

                    updateLifeIndex(forcast, timeZone);

                    forecastLinks[0] = forcast.getmLink();
                } else if (time >= day1Begin && time <= day1End) {

                    forecastSummary = forecastSummary
                            + WeatherDateUtil.formatEpochInZone(time, "MM-dd",
                                    timeZone) + " ";
                    forecastSummary = forecastSummary + status + "\n";

                    TextView day1temp = (TextView) findViewById(R.id.day1temp);

                    ImageView day1img = (ImageView) findViewById(R.id.day1img);

                    day1img.setContentDescription(status);
                    day1temp.setText(WeatherConfig.getTemperatureValue(
                            activity, forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + "/"
                            + WeatherConfig.getTemperatureValue(
                                    activity, forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity));

                    day1img.setImageResource(WeatherResources.getIconResId(
                            activity, weatherId));

                    addChartItem(forcast, 2);

                    forecastLinks[1] = forcast.getmLink();
                } else if (time >= day2Begin && time <= day2End) {

                    forecastSummary = forecastSummary
                            + WeatherDateUtil.formatEpochInZone(time, "MM-dd",
                                    timeZone) + " ";
                    forecastSummary = forecastSummary + status + "\n";

                    TextView day2temp = (TextView) findViewById(R.id.day2temp);

                    ImageView day2img = (ImageView) findViewById(R.id.day2img);

                    day2temp.setText(WeatherConfig.getTemperatureValue(
                            activity, forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + "/"
                            + WeatherConfig.getTemperatureValue(
                                    activity, forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity));

                    day2img.setImageResource(WeatherResources.getIconResId(
                            activity, weatherId));
                    day2img.setContentDescription(status);
                    addChartItem(forcast, 3);

                    forecastLinks[2] = forcast.getmLink();
                } else if (time >= day3Begin && time <= day3End) {

                    forecastSummary = forecastSummary
                            + WeatherDateUtil.formatEpochInZone(time, "MM-dd",
                                    timeZone) + " ";
                    forecastSummary = forecastSummary + status + "\n";

                    TextView day3temp = (TextView) findViewById(R.id.day3temp);

                    ImageView day3img = (ImageView) findViewById(R.id.day3img);

                    day3temp.setText(WeatherConfig.getTemperatureValue(
                            activity, forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + "/"
                            + WeatherConfig.getTemperatureValue(
                                    activity, forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity));

                    day3img.setImageResource(WeatherResources.getIconResId(
                            activity, weatherId));
                    day3img.setContentDescription(status);

                    addChartItem(forcast, 4);

                    forecastLinks[3] = forcast.getmLink();
                } else if (time >= day4Begin && time <= day4End) {

                    forecastSummary = forecastSummary
                            + WeatherDateUtil.formatEpochInZone(time, "MM-dd",
                                    timeZone) + " ";
                    forecastSummary = forecastSummary + status + "\n";

                    TextView day4temp = (TextView) findViewById(R.id.day4temp);

                    ImageView day4img = (ImageView) findViewById(R.id.day4img);

                    day4img.setContentDescription(status);
                    day4temp.setText(WeatherConfig.getTemperatureValue(
                            activity, forcast.getmMaxTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity)
                            + "/"
                            + WeatherConfig.getTemperatureValue(
                                    activity, forcast.getmMinTemperature())
                            + WeatherConfig.getTemperatureUnitString(activity));

                    day4img.setImageResource(WeatherResources.getIconResId(
                            activity, weatherId));
                    hasForecast = false;
                    forecastLinks[4] = forcast.getmLink();

                    addChartItem(forcast, 5);

                }
            }

            // Pushes the rebuilt list to the chart. This happens even when no forecast matched a
            // window, which leaves the chart empty.
            chartView.setWeatherChartInfo(chartItems);

        } else {

            tempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);

        }

    }

    /**
     * Writes the wind line and rebuilds the life-index grid from today's forecast; a null forecast
     * leaves both untouched.
     */
    private void updateLifeIndex(Forcast forcast, int timeZone) {

        if (forcast != null) {

            ArrayList<Source.LifeIndex> lifeIndexList = WeatherApi
                    .genLifeIndexList(activity, forcast, timeZone);

            // right-to-left reading languages put the separator after the value
            boolean isRightLanguage = LanguageUtils
                    .isRightReadLanguage(activity);

            // wind
            String windValue = null;

            // With no day wind direction, the R.string.na text is shown, with the separator on the
            // side the language reads from.
            if (TextUtils.isEmpty(forcast.getmWindDirectionDay())) {
                if (isRightLanguage) {
                    windValue = activity.getString(R.string.na) + " :";
                } else {
                    windValue = ": " + activity.getString(R.string.na);
                }

            } else {
                if (isRightLanguage) {
                    // Only the day wind is shown when either the direction or the power matches
                    // between day and night; otherwise day and night are joined with the "to"
                    // string. This right-to-left branch builds the same text without the leading
                    // ": ".
                    if (forcast.getmWindDirectionDay().equals(
                            forcast.getmWindDirectionNight())
                            || forcast.getmWindPowerDay().equals(
                                    forcast.getmWindPowerNight())) {
                        windValue = forcast.getmWindDirectionDay() + " "
                                + forcast.getmWindPowerDay();
                    } else {
                        windValue = forcast.getmWindDirectionDay() + " "
                                + forcast.getmWindPowerDay()
                                + activity.getString(R.string.weather_to)
                                + forcast.getmWindDirectionNight() + " "
                                + forcast.getmWindPowerNight();
                    }

                } else {
                    if (forcast.getmWindDirectionDay().equals(
                            forcast.getmWindDirectionNight())
                            || forcast.getmWindPowerDay().equals(
                                    forcast.getmWindPowerNight())) {
                        windValue = ": " + forcast.getmWindDirectionDay() + " "
                                + forcast.getmWindPowerDay();
                    } else {
                        windValue = ": " + forcast.getmWindDirectionDay() + " "
                                + forcast.getmWindPowerDay()
                                + activity.getString(R.string.weather_to)
                                + forcast.getmWindDirectionNight() + " "
                                + forcast.getmWindPowerNight();
                    }
                }
            }

            windText.setText(windValue);

            // Old rows are removed first so repeated updates do not stack duplicate rows.
            lifeIndexContainer.removeAllViews();

            // each row holds two life indices
            for (int i = 0; i < lifeIndexList.size();) {
                Source.LifeIndex lifeIndex = lifeIndexList.get(i);

                View view = inflater.inflate(R.layout.life_index_layout, null);

                ImageView indexIcon1 = (ImageView) view
                        .findViewById(R.id.indexIcon1);
                TextView indexType1 = (TextView) view
                        .findViewById(R.id.indexType1);
                TextView indexValue1 = (TextView) view
                        .findViewById(R.id.indexValue1);

                ImageView indexIcon2 = (ImageView) view
                        .findViewById(R.id.indexIcon2);
                TextView indexType2 = (TextView) view
                        .findViewById(R.id.indexType2);
                TextView indexValue2 = (TextView) view
                        .findViewById(R.id.indexValue2);

                // mType picks matching entries from the two parallel tables for the first half of
                // the row.
                indexIcon1.setImageResource(indexIconRes[lifeIndex.mType]);
                indexType1.setText(indexNameRes[lifeIndex.mType]);

                if (isRightLanguage) {
                    indexValue1.setText(lifeIndex.mValue + " :");
                } else {
                    indexValue1.setText(": " + lifeIndex.mValue);
                }

                // i advances inside the body, once per filled half. An odd count such as 5 gives
                // three rows, and the third row's second half keeps the layout's default
                // visibility.
                i++;

                if (i < lifeIndexList.size()) {

                    View index2View = view.findViewById(R.id.index2);
                    lifeIndex = lifeIndexList.get(i);

                    index2View.setVisibility(View.VISIBLE);

                    indexIcon2.setImageResource(indexIconRes[lifeIndex.mType]);
                    indexType2.setText(indexNameRes[lifeIndex.mType]);

                    if (isRightLanguage) {
                        indexValue2.setText(lifeIndex.mValue + " :");
                    } else {
                        indexValue2.setText(": " + lifeIndex.mValue);
                    }
                    i++;
                }

                lifeIndexContainer.addView(view);
            }
        }
    }

    /**
     * Detail area, looked up in initView.
     */
    RelativeLayout detailMoreLayout;

    /**
     * Starts a network sync for this view's city on a new thread; its outcome comes back through
     * the Handler.
     */
    public void startForceUpdate() {
        ForceUpdateThread thread = new ForceUpdateThread(serverId);
        thread.start();
    }

    /**
     * Posts ACTION_START_REFRESH, downloads and stores forecasts and current conditions, then
     * posts ACTION_REFRESH_FINISH with the combined result.
     */
    public class ForceUpdateThread extends Thread {
        private String cityServerId;

        public ForceUpdateThread(String cityServerId) {
            this.cityServerId = cityServerId;
        }

        @Override
        public void run() {

            Message msg = handler.obtainMessage(ACTION_START_REFRESH);
            handler.sendMessage(msg);

            // Success needs both downloads. A non-empty forecast list sets it and missing current
            // conditions clear it again, so forecasts can be stored while the result still reports
            // failure.
            boolean isSuccess = false;

            ArrayList<Forcast> forcastList = WeatherApi.syncForcastByWeb(
                    activity, cityServerId);
            Logging.d("MainWeatherInfoView ForceUpdateThread cityServerId = "
                    + cityServerId);
            Logging.d("MainWeatherInfoView ForceUpdateThread forcastList = "
                    + forcastList);
            if (forcastList != null && forcastList.size() > 0) {
                Logging.d("MainWeatherInfoView ForceUpdateThread forcastList.size() = "
                        + forcastList.size());
                // Stored only when the download returned entries, so an empty or null reply writes
                // nothing here.
                WeatherApi.fillForcastData(activity, cityServerId, forcastList);

                isSuccess = true;
            }
            CurrentConditions currentConditions = WeatherApi
                    .syncCurrentConditionsByWeb(activity, cityServerId);

            if (currentConditions != null) {
                WeatherApi.fillCurrentConditionsData(activity, cityServerId,
                        currentConditions);
            } else {
                isSuccess = false;
            }

            // obtainMessage(what, obj) boxes the boolean into msg.obj, and the Handler unboxes it.
            msg = handler.obtainMessage(ACTION_REFRESH_FINISH, isSuccess);
            handler.sendMessage(msg);
        }
    }

    /**
     * Appends one chart point holding the date label in the city zone, the column index and the
     * min/max temperatures. The list is shown only after updateViews passes it to
     * setWeatherChartInfo.
     */
    private void addChartItem(Forcast forcast, int index) {
        long time = forcast.getmEpochDate();
        int timeZone = this.timeZone;
        DayForecast info = new DayForecast();
        info.setDay(WeatherDateUtil.formatEpochInZone(time, "MM-dd", timeZone));
        info.setIndex(index);
        info.setTempMin(activity, forcast.getmMinTemperature());
        info.setTempMax(activity, forcast.getmMaxTemperature());
        chartItems.add(info);
    }
}
