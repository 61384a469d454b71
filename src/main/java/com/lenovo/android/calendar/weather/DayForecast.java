package com.lenovo.android.calendar.weather;

import android.content.Context;

import com.lenovo.weather.WeatherConfig;

/**
 * The daily weather forecast.
 */
public class DayForecast {

    /**
     * The index of the daily weather forecast.
     */
    private int index;

    /**
     * The day of the week for it to be focused.
     */
    private String day;

    /**
     * Maximum temperature.
     */
    private int tempMax;

    /**
     * Minimum temperature.
     */
    private int tempMin;

    /**
     * Maximum temperature's text.
     */
    private String maxTempText;

    /**
     * Minimum temperature's text.
     */
    private String minTempText;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getTempMax() {
        return tempMax;
    }

    /**
     * Set the maximum temperature.
     *
     * @param context The context to use
     * @param max     The temperature
     */
    public void setTempMax(final Context context, int max) {
        // The raw value is kept for getTempMax. The text is built here from WeatherConfig's
        // converted value and unit string, so it reflects the setting at the time of this call.
        // Only a new call to this setter refreshes it.
        this.tempMax = max;

        int textDegree = WeatherConfig.getTemperatureValue(context, tempMax);
        this.maxTempText = textDegree + WeatherConfig.getTemperatureUnitString(context);
    }

    public int getTempMin() {
        return tempMin;
    }

    /**
     * Set the minimum temperature.
     *
     * @param context The context to use
     * @param min     The temperature
     */
    public void setTempMin(final Context context, int min) {
        // This works the same way as setTempMax. tempMin and minTempText change together, and only
        // through this method.
        this.tempMin = min;

        int textDegree = WeatherConfig.getTemperatureValue(context, tempMin);
        minTempText = textDegree + WeatherConfig.getTemperatureUnitString(context);
    }
}
