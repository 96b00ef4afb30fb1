/*
 * Prints a Date like "05/Mar/14 3:07 PM", using a two-digit year and 12-hour time, in the JVM's
 * default time zone.
 */
package com.atlassian.addon.connect.hercules.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormats
{
    private static final DateTimeFormatter SIMPLE = DateTimeFormat.forPattern("dd/MMM/yy h:mm a");

    public static String formatSimple(Date date)
    {
        return SIMPLE.print(new DateTime(date));
    }

}
