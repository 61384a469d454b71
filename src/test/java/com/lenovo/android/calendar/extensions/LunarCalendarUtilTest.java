package com.lenovo.android.calendar.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarUtilTest {

    private LunarCalendarUtil util;

    @Before
    public void setUp() {
        LunarCalendarUtil.reset();
        util = LunarCalendarUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void assertLunar(int y, int m, int d, int type, LunarDate lunar) {
        assertEquals(y + "-" + m + "-" + d + "/" + type,
                lunar.lunarYear + "-" + lunar.lunarMonth + "-" + lunar.lunarDay + "/" + lunar.lunarMonthType);
    }

    @Test
    public void newYearsDaysConvertBothWays() {
        int[][] newYears = { { 2023, 0, 22 }, { 2024, 1, 10 }, { 2025, 0, 29 } };
        for (int[] day : newYears) {
            assertLunar(day[0], 1, 1, 1, util.solarToLunar(day[0], day[1], day[2]));
            assertArrayEquals(day, util.lunarToSolar(new LunarDate(day[0], 1, 1)));
        }
        // the day before belongs to the twelfth month of the year before
        assertLunar(2023, 12, 30, 1, util.toLunarDate(2024, 1, 9));
    }

    @Test
    public void leapMonthOf2023() {
        assertEquals(2, util.getLeapMonth(2023));
        assertEquals(0, util.getLeapMonth(2024));
        assertLunar(2023, 2, 1, 0, util.getLunarDate(2023, 2, 22));
        assertLunar(2023, 2, 1, 1, util.toLunar(2023, 1, 20));
        assertArrayEquals(new int[] { 2023, 2, 22 }, util.toSolar(new LunarDate(2023, 2, 1, 0)));
        assertArrayEquals(new int[] { 2023, 1, 20 }, util.toSolarDate(new LunarDate(2023, 2, 1, 1)));
        assertEquals(29, util.getLeapMonthDays(2023));
        assertEquals(30, util.getMonthDays(2023, 2));
        assertEquals(0, util.getLeapMonthDays(2024));
        assertEquals("闰二月", util.formatLunarMonth(new LunarDate(2023, 2, 1, 0)));
    }

    @Test
    public void textsOfADay() {
        assertEquals("癸卯年正月初一", util.formatLunarDate(util.solarToLunar(2023, 0, 22)));
        assertEquals("三十", util.getLunarDayName(30));
        // a cell shows the month on the first of a lunar month, the day otherwise
        assertEquals("正月", util.getLunarDay(2023, 0, 22));
        assertEquals("初二", util.getLunarText(2023, 0, 23));
    }

    @Test
    public void festivalsAndSolarTerms() {
        assertEquals("Spring Festival;", util.getDayInfo(2023, 0, 22));
        assertEquals("New Year's Eve;", util.getFestival(2023, 0, 21));
        assertEquals("Singles' Day;", util.getDayInfo(2024, 10, 11));
        assertEquals("Mother's Day;", util.getGregorianDynamic(2024, 5, 12));
        assertEquals("", util.getGregorianDynamic(2024, 5, 5));
        assertEquals("Winter Solstice;", util.getSolarString(2023, 12, 22));
        assertEquals(" Clear and Bright", util.getSolarTerm(2024, 3, 4));
        assertEquals("", util.getDayInfo(2024, 3, 5));
        // a leap month's fifteenth is no festival
        assertEquals("", util.getLunarString(2023, 3, 5));
        assertEquals(" Mid-Autumn Festival National Day", util.getSpecialDayText(2020, 9, 1));
        assertEquals(FestivalUtil.getSolarFestivalId(2024, 10, 11), 12);
        assertEquals(28, FestivalUtil.getLunarFestivalId(2023, 12, 29, 2024, 1, 9));
    }
}
