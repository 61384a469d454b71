/*
 * Maps numeric weather ids to drawable resource ids, both for an icon and for a day or night
 * background, and ranks ids by severity so that the most severe of several forecasts can be
 * chosen. Both mapping methods are static switches that share no state, and neither reads its
 * context argument. getWorstWeatherId reads the shared severityLevels table, so any id passed to
 * it must be a key there. Ids with no case get a fallback: the not-available icon, or the sunny
 * day background.
 */
package com.lenovo.android.calendar.weather;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lenovo.android.calendar.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The weather resources re needed.
 */
public class WeatherResources {

    /**
     * Get the weather icon by the specified weather.
     *
     * @param context The context to use
     * @param weatherId     The weather id.
     * @return The icon which is corresponding to the specified weather.
     */
    public static int getIconResId(final Context context, final int weatherId) {
        int icon;

        // Many ids share one drawable, so adding an id means adding a case label to the right
        // group. Ids with no case, such as 0, 9, 10, 27, 28 and anything above 71 (72 included),
        // reach the default and get the not-available icon.
        switch (weatherId) {
            case 1:
            case 2:
            case 33:
            case 34:
                icon = R.drawable.weather_icon_sunny_d;
                break;
            case 35:
            case 36:
                icon = R.drawable.weather_icon_sunny_d;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                icon = R.drawable.weather_icon_cloud_d;
                break;
            case 8:
                icon = R.drawable.weather_icon_overcast;
                break;
            case 12:
            case 13:
            case 14:
                icon = R.drawable.weather_icon_rain;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                icon = R.drawable.weather_icon_rain;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                icon = R.drawable.weather_icon_snow;
                break;
            // Ids 24, 25, 26, 29 and 66 all get the ice-rain icon, but getBackgroundResId maps 24,
            // 25, 26 and 66 to the rain backgrounds and 29 to snow. The icon and the background
            // for one id are chosen on their own.
            case 24:
                icon = R.drawable.weather_icon_icerain;
                break;
            case 25:
                icon = R.drawable.weather_icon_icerain;
                break;
            case 26:
                icon = R.drawable.weather_icon_icerain;
                break;
            case 29:
                icon = R.drawable.weather_icon_icerain;
                break;
            case 30:
                icon = R.drawable.weather_icon_hot;
                break;
            case 31:
                icon = R.drawable.weather_icon_cold;
                break;
            case 32:
                icon = R.drawable.weather_icon_windy;
                break;
            case 37:
            case 38:
                icon = R.drawable.weather_icon_cloud_d;
                break;

            case 39:
            case 40:
            case 41:
            case 42:
                icon = R.drawable.weather_icon_rain;
                break;
            case 43:
            case 44:
                icon = R.drawable.weather_icon_snow;
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                icon = R.drawable.weather_icon_rain;
                break;
            case 53:
                icon = R.drawable.weather_icon_rain;
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                icon = R.drawable.weather_icon_snow;
                break;
            case 61:
            case 62:
            case 63:
                icon = R.drawable.weather_icon_fog;
                break;
            case 64:
            case 65:
                icon = R.drawable.weather_icon_free_rain;
                break;
            case 66:
                icon = R.drawable.weather_icon_icerain;
                break;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                icon = R.drawable.weather_icon_jansa;
                break;
            case 11:
                icon = R.drawable.weather_icon_fog;
                break;
            default:
                icon = R.drawable.weather_icon_na;
                break;
        }

        return icon;
    }

    /**
     * Get the weather background by the specified weather.
     *
     * @param context The context to use
     * @param weatherId     The weather id.
     * @param isDay   Whether it is daytime.
     * @return The background which is corresponding to the specified weather.
     */
    public static int getBackgroundResId(final Context context, final int weatherId, final boolean isDay) {
        // The switch below has no default, so this initial value is the result for any id without
        // a case, such as 0, 9, 10, 27, 28 or above 72. That result is the sunny day background
        // even when isDay is false.
        int bg = R.drawable.appbg_sunny0;

        switch (weatherId) {
            case 1:
            case 2:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Only some groups choose a day or night drawable from isDay. The dust,
                // thunder-rain, snow and sandstorm backgrounds ignore it. For example, id 12 with
                // isDay false gives appbg_rain1, while id 15 gives appbg_thundrain whatever isDay
                // is.
                bg = isDay ? R.drawable.appbg_sunny0 : R.drawable.appbg_sunny1;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 37:
            case 38:
                bg = isDay ? R.drawable.appbg_cloud0 : R.drawable.appbg_cloud1;
                break;

            case 8:
                bg = isDay ? R.drawable.appbg_overcast0 : R.drawable.appbg_overcast1;
                break;
            case 11:
                bg = R.drawable.appbg_dust;
                break;
            case 12:
            case 13:
            case 14:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 15:
            case 16:
            case 17:
                // Ids 15 to 17 show the rain icon but get the thunder-rain background, because
                // this method groups ids differently from getIconResId.
                bg = R.drawable.appbg_thundrain;
                break;
            case 18:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 31:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                bg = R.drawable.appbg_snow;
                break;
            case 24:
            case 25:
            case 26:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 29:
                bg = R.drawable.appbg_snow;
                break;

            case 39:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 40:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 41:
            case 42:
                bg = R.drawable.appbg_thundrain;
                break;
            case 43:
            case 44:
                bg = R.drawable.appbg_snow;
                break;

            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;
            case 64:
            case 65:
            case 66:
                bg = isDay ? R.drawable.appbg_rain0 : R.drawable.appbg_rain1;
                break;

            //sandstorm
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                bg = R.drawable.appbg_sandstorm;
                break;
            case 61:
            case 62:
            case 63:
            // Id 72 has a background and a severity rank but no icon case, so getIconResId returns
            // the not-available icon for it.
            case 72:
                bg = R.drawable.appbg_dust;
                break;


        }

        return bg;
    }

    /** The severity levels which are provided by weather system. */
    @SuppressLint ("UseSparseArrays") public static final Map<Integer, Integer> severityLevels =
            new HashMap<Integer, Integer>() {
                {
                    // Keys are the weather ids switched on above, and values are severity ranks.
                    // getWorstWeatherId uses only the relative order of the ranks, where a higher
                    // value wins. Ranks repeat: 12, 13, 14, 39 and 40 all map to 22, so those ids
                    // tie. Ids 9, 10, 27 and 28 have no entry at all.
                    put(0, 0);
                    put(1, 1);
                    put(2, 1);
                    put(3, 2);
                    put(4, 5);
                    put(5, 6);
                    put(6, 6);
                    put(7, 7);
                    put(8, 8);
                    put(11, 13);
                    put(12, 22);
                    put(13, 22);
                    put(14, 22);
                    put(15, 24);
                    put(16, 24);
                    put(17, 24);
                    put(18, 20);
                    put(19, 37);
                    put(20, 37);
                    put(21, 37);
                    put(22, 35);
                    put(23, 35);
                    put(24, 27);
                    put(25, 25);
                    put(26, 26);
                    put(29, 32);
                    put(30, 4);
                    put(31, 9);
                    put(32, 10);
                    put(33, 1);
                    put(34, 1);

                    put(35, 5);

                    put(36, 5);
                    put(37, 6);
                    put(38, 6);
                    put(39, 22);
                    put(40, 22);
                    put(41, 24);
                    put(42, 24);
                    put(43, 37);
                    put(44, 35);

                    put(45, 18);
                    put(46, 20);
                    put(47, 23);
                    put(48, 29);
                    put(49, 30);
                    put(50, 31);
                    put(51, 19);
                    put(52, 21);
                    put(53, 28);

                    put(54, 33);
                    put(55, 35);
                    put(56, 38);
                    put(57, 34);
                    put(58, 36);
                    put(59, 39);
                    put(60, 40);


                    put(61, 13);
                    put(62, 14);
                    put(63, 14);

                    put(64, 26);
                    put(65, 26);
                    put(66, 27);

                    put(67, 16);
                    put(68, 11);
                    put(69, 12);
                    put(70, 17);
                    put(71, 3);
                    put(72, 3);
                }
            };

    /**
     * Get the worst weather id in the specified collection.
     *
     * @param weatherIds The weather ids.
     * @return The worst id.
     */
    public static int getWorstWeatherId(final int... weatherIds) {
        // worstId is an index into weatherIds, not an id. It starts at the first element, so with
        // a single argument that argument is returned unchanged. At least one id must be passed,
        // because the return reads weatherIds[worstId] even when the loop never runs.
        int worstId = 0;

        for (int i = 0; i < weatherIds.length; ++i) {
            // The rank of the current worst element is looked up again on each pass. Both lookups
            // unbox the Integer from the map, so an id that is not a key, such as 9 or 27, throws
            // a NullPointerException here rather than being skipped.
            int max = severityLevels.get(weatherIds[worstId]);
            int target = severityLevels.get(weatherIds[i]);

            // The strict comparison keeps the earlier id on a tie. Trace for (12, 15, 39), whose
            // ranks are 22, 24 and 22: index 1 takes over because 24 beats 22, index 2 does not,
            // and 15 is returned. For (12, 13), both rank 22, so 12 is returned.
            if (max < target) {
                worstId = i;
            }
        }

        // The result is the id found at the chosen index, not its severity rank, so it can be
        // passed straight to getIconResId or getBackgroundResId.
        return weatherIds[worstId];
    }
}
