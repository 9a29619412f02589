package com.melsaro.diagnostics.common.util;

/**
 *
 * parses time duration strings (i.e. '10m', '.5d', etc.) into <code>long</code> values for milliseconds.
 *
 */
public class TimeDurationConverter {

    /**
     * Conversion factor. One thousand for microseconds.
     */
    public static final int CONV_MICROSECONDS = 1000;

    /**
     * Conversion factor. One thousand for seconds.
     */
    public static final int CONV_SECONDS = 1000;

    /**
     * Conversion factor. Sixty thousand for minutes.
     */
    public static final int CONV_MINUTES = 60000;

    /**
     * Conversion factor. Sixty minutes for hours.
     */
    public static final int CONV_HOURS = 3600000;

    /**
     * Conversion factor. Twenty-four hours for days.
     */
    public static final int CONV_DAYS = 86400000;

    /**
     * Converts a time duration property value of format <number-value><time-units>
     * into a value of milliseconds.  A value without any digits is parsed as
     * <code>max</code> or <code>min</code> ignoring the case, otherwise the default
     * is returned. Unknown units or a malformed number throw an exception.
     * <p/>
     * Following are the values for the property that
     * can be parsed:
     * <p/>
     * 10d - 10 days, .5d - half day
     * 10h - 10 hours, 0.5h - half an hour
     * 10m - 10 minutes, .5m - half a minute
     * 10s - 10 seconds, .5s - half a second
     * 10ms - 10 milliseconds, .5ms - half a millisecond
     * 10us - 10 microseconds, .5us - half a microsecond
     * 10 - 10 milliseconds, .5 - half a millisecond
     * max - Maximum value of double
     * min - Minimum value of double
     *
     * @param val The time specification as a string to be parsed
     * @param def The default value (used if val is null or has no digits).
     * @return time in milliseconds
     */
    public static double getTimeInMillis(String val, double def) {
        if (val == null) {
            return def;
        }

        // parse the value
        int end = val.length() - 1;

        // get the break point between number string and time string
        while (end >= 0 && !Character.isDigit(val.charAt(end))) {
            end--;
        }

        if (end < 0) {
            // check for special values
            if (val.equalsIgnoreCase("max")) {
                return Double.MAX_VALUE;
            } else if (val.equalsIgnoreCase("min")) {
                return Double.MIN_VALUE;
            }
            return def;
        }

        String number = val.substring(0, end + 1);
        String units = null;
        if (end < val.length() - 1) {
            units = val.substring(end + 1);
        }

        // convert value to a double
        double ret;
        try {
            ret = Double.parseDouble(number);
            if (units != null) {
                units = units.trim();
                if (units.equalsIgnoreCase("d")) {
                    ret *= CONV_DAYS;
                } else if (units.equalsIgnoreCase("h")) {
                    ret *= CONV_HOURS;
                } else if (units.equalsIgnoreCase("m")) {
                    ret *= CONV_MINUTES;
                } else if (units.equalsIgnoreCase("s")) {
                    ret *= CONV_SECONDS;
                } else if (!units.equalsIgnoreCase("ms")) {
                    if (units.equalsIgnoreCase("us") || units.equalsIgnoreCase("\u00B5s"))
                    {
                        ret /= CONV_MICROSECONDS;
                    } else {
                        throw new IllegalArgumentException("Unknown time units [" + units + "]");
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Malformed property value [" + val + "]");
        }

        // return a value in milliseconds
        return ret;
    }

    /**
     * A callable method from Strings in properties that works with long values.
     * This method returns milliseconds rounded to a long.
     *
     * @param val String representation of the time
     * @param def Default value if val could not be parsed.
     * @return the value converted to milliseconds
     */
    public static long getTimeInMillis(String val, long def) {
        double time = getTimeInMillis(val, (double) def);

        long ret;
        if (Double.MAX_VALUE == time || (double) Long.MAX_VALUE < time) {
            ret = Long.MAX_VALUE;
        } else if (Double.MIN_VALUE == time || (double) Long.MIN_VALUE > time) {
            ret = Long.MIN_VALUE;
        } else {
            ret = (long) time;
        }

        return ret;
    }

    /**
     * Converts a time duration property value of format <number-value><time-units>
     * into a value of microseconds.  A value without any digits is parsed as
     * <code>max</code> or <code>min</code> ignoring the case, otherwise the default
     * is returned. Unknown units or a malformed number throw an exception.
     * <p/>
     * Following are the values for the property that
     * can be parsed:
     * <p/>
     * 10d - 10 days, .5d - half day
     * 10h - 10 hours, 0.5h - half an hour
     * 10m - 10 minutes, .5m - half a minute
     * 10s - 10 seconds, .5s - half a second
     * 10ms - 10 milliseconds, .5ms - half a millisecond
     * 10us - 10 microseconds, .5us - half a microsecond
     * 10 - 10 milliseconds, .5 - half a millisecond
     * max - Maximum value of double
     * min - Minimum value of double
     *
     * @param val The time specification as a string to be parsed
     * @param def The default value in milliseconds (used if val is null or has no digits).
     * @return time in microseconds
     */
    public static double getTimeInMicros(String val, double def) {
        double millis = getTimeInMillis(val, def);
        return (Double.MAX_VALUE == millis || Double.MIN_VALUE == millis) ? millis : (double) CONV_MICROSECONDS * millis;
    }

    /**
     * Converts a time duration property value of format <number-value><time-units>
     * into a value of seconds.  A value without any digits is parsed as
     * <code>max</code> or <code>min</code> ignoring the case, otherwise the default
     * is returned. Unknown units or a malformed number throw an exception.
     * <p/>
     * Following are the values for the property that
     * can be parsed:
     * <p/>
     * 10d - 10 days, .5d - half day
     * 10h - 10 hours, 0.5h - half an hour
     * 10m - 10 minutes, .5m - half a minute
     * 10s - 10 seconds, .5s - half a second
     * 10ms - 10 milliseconds, .5ms - half a millisecond
     * 10us - 10 microseconds, .5us - half a microsecond
     * 10 - 10 milliseconds, .5 - half a millisecond
     * max - Maximum value of double
     * min - Minimum value of double
     *
     * @param val The time specification as a string to be parsed
     * @param def The default value in milliseconds (used if val is null or has no digits).
     * @return time in seconds
     */
    public static double getTimeInSeconds(String val, double def) {
        double millis = getTimeInMillis(val, def);
        return (Double.MAX_VALUE == millis || Double.MIN_VALUE == millis) ? millis : millis / CONV_SECONDS;
    }

}
