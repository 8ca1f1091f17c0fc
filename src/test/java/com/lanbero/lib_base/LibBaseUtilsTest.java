package com.lanbero.lib_base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LibBaseUtilsTest {

    @Test
    public void remainSecondsRunToTheEndOfThatDay() {
        assertEquals(30L, (long) MyTimeUtils.getRemainSecondsOneDay(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 59, 30).getTime()));
        assertEquals(86400L, (long) MyTimeUtils.getRemainSecondsOneDay(new GregorianCalendar(2026, Calendar.MARCH, 1, 0, 0, 0).getTime()));
    }

    @Test
    public void goodJsonStrDropsQuotesBackslashesAndControlCharacters() {
        assertEquals("可回收 物", MyStringUtils.toGoodJsonStr(" \t可\"回'收\\ 物\n\u0000"));
    }
}
