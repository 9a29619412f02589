package com.melsaro.opal.util;

import com.melsaro.diagnostics.capture.jni.ProbeJNI;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class that represents a time stamp.  Use the timestamp method to set the
 * time.
 */
public class Timestamp implements Comparable, java.io.Serializable {
    static final long serialVersionUID = 5051832089277159929L;

    public static boolean USE_CPU_TIMESTAMPS = false;

    /** The timer. */
    private static Timer timer = null;

    /** Conversion factor of microseconds per second. */
    private static final BigDecimal secpusec = new BigDecimal(1000000);

    /** Constant Timestamp with a zero value. */
    public static final Timestamp ZERO   = new Timestamp(0,0);

    /** Constant Timestamp that has not been initialized. */
    public static final Timestamp UNINITIALIZED = new Timestamp();

    private static DecimalFormat dfr = new DecimalFormat("000000");

    private int tv_s = -1;
    private int tv_us= -1;

    private boolean negative = false;

    /** Cached Date object for formatting the timestamp */
    private transient Date cachedDate = null;

    /**
    * Initializes the timer. Must be called before {@link #timestamp()} is called.
    * Note: Locks out other threads on static method
    *
    * @param  props    Properties instance to initialize the timer library with.
    */
    public static synchronized void initialize(PropertiesUtil props, boolean ddMode) {
        if (Boolean.getBoolean("mercury.smoketime")) {
            timer = new com.melsaro.opal.util.SmokeTimer(props);
            LoggerManager.info("com.melsaro.opal.util", "Initialized timer library. Using smoke timestamping.");
            return;
        }

        USE_CPU_TIMESTAMPS = props.getProperty("use.cpu.timestamps", false);

        boolean useNative = false;
        String nativeString = props.getProperty("use.native.timestamps", "auto");

        if(nativeString.equalsIgnoreCase("true")) {
            useNative = true;
        } else {
            if(!nativeString.equalsIgnoreCase("auto")) {
                LoggerManager.warning("com.melsaro.opal.util", "Invalid use.native.timestamps value '" + nativeString + "', using 'auto'");
            }

            if(USE_CPU_TIMESTAMPS)
                useNative = true;
        }

        if(ddMode && (USE_CPU_TIMESTAMPS || useNative)) {
            //if native will either handle CPU timestamps
            // or the ProbeJNI library will be used
            try {
                timer = NativeTimer.getTimer(props);

                if(USE_CPU_TIMESTAMPS)
                    USE_CPU_TIMESTAMPS = ((NativeTimer)timer).initThreadTimestamps();

                if(USE_CPU_TIMESTAMPS)
                    LoggerManager.info("com.melsaro.opal.util", "Initialized ptimer library. Using native & CPU timestamping");
                else
                    LoggerManager.info("com.melsaro.opal.util", "Initialized ptimer library. Using native timestamping");
            } catch (NativeNotSupportedException nnse) { // native timer not available
            }
        }

        if(timer == null) {
            boolean useHires = props.getProperty("use.hiresolution.timestamps", true);
            if(useHires) {
                // only use JavaSunTimer (hi-res) if not native (not loaded or "use.native.timestamps" set to false)
                try {
                    timer = new JavaSun142Timer(props);
                    LoggerManager.info("com.melsaro.opal.util", "Initialized timer library. Using pure java hi-res timestamping");
                } catch(Throwable exc) {
                    // just fallback to lores
                }
            }

            if(timer == null) {
                // nothing else to fall back to
                timer = new JavaTimer(props);
                LoggerManager.info("com.melsaro.opal.util", "Initialized timer library. Using pure java timestamping.");
            }

            if(USE_CPU_TIMESTAMPS) {
                try {
                    long ret = ProbeJNI.getThreadTimestampJNI();
                    if(ret >= 0) {
                        timer = new com.melsaro.diagnostics.capture.time.NativeTimer(props, timer);
                        LoggerManager.info("com.melsaro.opal.util", "Initialized probejni timer library. Using native CPU timestamping");
                    } else
                        USE_CPU_TIMESTAMPS = false;
                } catch(Throwable throwable) {
                    USE_CPU_TIMESTAMPS = false;
                }
            }
        }
    }

    /**
    * Timestamp with the current time.  {@link #initialize(PropertiesUtil,boolean)} must be
    * called before calling this method.
    */
    public void timestamp() {
        if (timer == null)
            throw new IllegalStateException("Timestamp used before it has been initialized");
        timer.getTimestamp(this);
    }

    /**
     * Timestamp with the current time, allow specification of preciseness of the timestamp.
     *
     * @param  resolution dictates how precise the timestamp should be
     */
    public void timestamp(Timer.Resolution resolution, boolean collectCPU) {
        if (timer == null)
            throw new IllegalStateException("Timestamp used before it has been initialized");
        timer.getTimestamp(this, resolution, collectCPU);
    }

    /**
       * Returns a timestamp adjusted for the server time.
       * @return a timestamp adjusted for the server time.
       */
    public long timestampServerTime() throws IOException {
        if (timer == null)
            throw new IllegalStateException("Timestamp used before it has been initialized");
        timer.synchronizeClocks();
        return timer.timestampServerTime(this);
    }

    private void normalizeSign() {
        if(tv_s < 0) {
            negative = true;
            tv_s *= -1;
        }
        if(tv_us < 0) {
            negative = true;
            tv_us *= -1;
        }
    }

    public void timestamp(int seconds, int useconds) {
        tv_s   = seconds;
        tv_us  = useconds;
        negative = false;
        if (seconds != -1 || useconds != -1)
            normalizeSign();
    }

    public void timestamp(long milliseconds) {
        tv_s   = (int)(milliseconds / 1000);
        tv_us  = (int)(milliseconds % 1000) * 1000;
        negative = false;
        normalizeSign();
    }

    public void timestamp(Timestamp t) {
        if (t != null) {
            tv_s    = t.getSeconds();
            tv_us   = t.getMicroseconds();
            negative= t.isNegative();
        }
    }

    public void timestamp(String s) throws NumberFormatException {
        BigDecimal d = new BigDecimal(s);
        d = d.multiply(secpusec);

        long microseconds = d.longValue();

        tv_s    = (int)(microseconds / 1000000);
        tv_us   = (int)(microseconds % 1000000);
        negative= false;
        normalizeSign();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Timestamp))
            return false;
        else {
            Timestamp t = (Timestamp)o;
            if (t.isNegative() == negative &&
                t.getSeconds() == tv_s &&
                t.getMicroseconds() == tv_us) {
                    return true;
            }
            else
                return false;
        }
    }

    public boolean isGreaterThan(Timestamp t) {
        if (negative && !t.isNegative())
            return false;
        if (!negative && t.isNegative())
            return true;
        if (tv_s > t.getSeconds())
            return !negative;
        else if (tv_s == t.getSeconds()) {
            if (tv_us > t.getMicroseconds())
                return !negative;
            else if (tv_us == t.getMicroseconds())
                return false;
        }
        return negative;
    }

    public boolean isGreaterThanOrEqual(Timestamp t) {
        if (negative && !t.isNegative())
            return false;
        if (!negative && t.isNegative())
            return true;
        if (tv_s > t.getSeconds())
            return !negative;
        else if (tv_s == t.getSeconds() &&
                 tv_us >= t.getMicroseconds())
            return !negative;
        return negative;
    }

    public boolean isNegative() {
        return negative;
    }

    public boolean flipSign() {
        return (negative = !negative);
    }

    public long getMilliseconds() {
        return tv_s * 1000L + tv_us / 1000;
    }

    public int getNanoseconds() {
        return (tv_us % 1000) * 1000;
    }

    public int getSeconds() {
        return tv_s;
    }

    public int getMicroseconds() {
        return tv_us;
    }

    public long getTimeInMicroseconds() {
        return ((negative) ? -1 : 1) * (tv_s * 1000000L + tv_us);
    }

    public long getThreadTime() {
        return -1;
    }

    public void setThreadTime(long totalTime) {
        return;
    }

    public double getTimeAsDouble() {
        double value = tv_s + tv_us / 1000000.0;
        if(negative)
            value *= -1.0;
        return value;
    }

    public void setTimeFromMicroseconds(long totalTime) {
        tv_s = (int) (totalTime/1000000);
        tv_us = (int) (totalTime%1000000);
        negative = false;
        normalizeSign();
    }

    /**
    * Modifies the time stored in the timestamp by multiplying by the factor passed to this method.
    *
    * @param val multiplication factor
    */
    public void multiplyBy(double val) {
        if(val == 1.0) return;

        BigDecimal mult = new BigDecimal(Double.toString(val));

        BigDecimal time = new BigDecimal((double)tv_s);
        time = time.multiply(secpusec);
        time = time.add(new BigDecimal((double)tv_us));
        time = time.multiply(mult);

        BigDecimal new_tv_s = time.divide(secpusec, 0, BigDecimal.ROUND_DOWN);
        tv_s = new_tv_s.intValue();

        BigDecimal new_tv_us = time.subtract(secpusec.multiply(new BigDecimal((double)tv_s)));
        tv_us = new_tv_us.intValue();
        normalizeSign();
    }

    /**
    * Modifies the time stored in the timestamp by dividing by the factor passed to the method.
    *
    * @param val dividing factor
    */
    public void divideBy(double val) {
        if(val == 1.0) return;

        BigDecimal div = new BigDecimal(Double.toString(val));

        BigDecimal time = new BigDecimal((double)tv_s);
        time = time.multiply(secpusec);
        time = time.add(new BigDecimal((double)tv_us));
        time = time.divide(div, BigDecimal.ROUND_HALF_UP);

        BigDecimal new_tv_s = time.divide(secpusec, 0, BigDecimal.ROUND_DOWN);
        tv_s = new_tv_s.intValue();

        BigDecimal new_tv_us = time.subtract(secpusec.multiply(new BigDecimal((double)tv_s)));
        tv_us = new_tv_us.intValue();
        normalizeSign();
    }

    /**
    * Subtracts a timestamp from this timestamp.
    *
    * @param  t Timestamp to subtract.
    */
    public Timestamp subtract(Timestamp t) {
        int s2       = t.getSeconds();
        int us2      = t.getMicroseconds();

        if (t.isNegative()) {
            Timestamp positiveT = new Timestamp();
            positiveT.timestamp(t.getSeconds(), t.getMicroseconds());
            return add(positiveT);
        } else if (negative) {
            negative = false;
            add(t);
            negative = true;
            return this;
        }
        int new_s    = tv_s;
        int new_us   = tv_us;

        new_s       -= s2;
        new_us      -= us2;

        if (new_s < 0) {
            negative = true;
            if (new_us > 0) {
                new_s++;
                new_us = 1000000 - new_us;
            } else {
                new_us *= -1;
            }
        } else if (new_s > 0 && new_us < 0) {
            new_s--;
            new_us = 1000000 + new_us;
        } else if (new_s == 0 && new_us < 0) {
            negative = true;
            new_us *= -1;
        }

        tv_s = new_s;
        tv_us = new_us;

        normalizeSign();

        return this;
    }
    public Timestamp immutableSubtract(Timestamp t)
    {
        Timestamp ret = new Timestamp(this);
        return ret.subtract(t);
    }


    /**
    * Adds a timestamp to this timestamp.
    *
    * @param  t Timestamp to add.
    */
    public Timestamp add(Timestamp t) {
        int s2 = t.getSeconds();
        int us2 = t.getMicroseconds();

        if (t.isNegative()) {
            Timestamp positiveT = new Timestamp(s2, us2);
            return subtract(positiveT);
        } else if (negative) {
            Timestamp otherT = new Timestamp(t);
            negative = false;
            otherT.subtract(this);
            tv_s = otherT.getSeconds();
            tv_us = otherT.getMicroseconds();
            negative = otherT.isNegative();
            normalizeSign();
            return this;
        } else {
            tv_s += t.getSeconds();
            int new_us = t.getMicroseconds()+ tv_us;
            if (new_us >= 1000000) {
                tv_s += new_us / 1000000;
                new_us %= 1000000;
            }
            tv_us = new_us;
        }
        return this;
    }

    /**
    * Returns the Timestamp object in string format.
    *
    * @return the Timestamp object in string format.
    */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        synchronized(sb) {

            if (negative) sb.append('-');

            sb.append(Integer.toString(this.tv_s));

            sb.append('.');

            String us = Integer.toString(this.tv_us);

            // ensure six digits by padding if needed
            for (int padding = 6 - us.length(); padding-- > 0; ) {
                sb.append('0');
            }

            sb.append(us);

            return sb.toString();
        }
    }

    /**
    * Returns the Timestamp object in string format with the microsecond delta subtracted
    * from the microsecond part of the timestamp.
    *
    * @param  delta_s - time in seconds (not applied to the output)
    * @param  delta_us - time in microseconds to subtract from the timestamp
    * @param  multiplier unused
    * @return the Timestamp object in string format.
    */
    public String toString(int delta_s, int delta_us, int multiplier) {
        long t2 = tv_us - delta_us;

        String s;
        synchronized (dfr) {
            s = (negative ? "-" : "") +
                Integer.toString(tv_s) + "." +
                dfr.format(t2);
        }
        return s;
    }

    /**
     * Returns a string representation of the timestamp as a date.
     *
     * @param dfStyle DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG,
     *                DateFormat.FULL, DateFormat.DEFAULT
     * @return string form of the date.
     */
    public String formatAsDate(int dfStyle) {
        DateFormat fmt = DateFormat.getDateTimeInstance(dfStyle, dfStyle);
        if (cachedDate == null) cachedDate = new Date(getMilliseconds());
        else                    cachedDate.setTime(getMilliseconds());        
        return fmt.format(cachedDate);
    }

    /**
     * Returns a string representation of the timestamp as a date.
     *
     * @return string form of the date.
     */
    public String formatAsDate() {
        return this.formatAsDate("MM/dd HH:mm:ss");
    }

    /**
     * Returns a string representation of the timestamp as a date.
     * @param format Format for the returned timestamp.
     * @return string form of the date.
     */
    public String formatAsDate(String format) {
        if (cachedDate == null) cachedDate = new Date(getMilliseconds());
        else                    cachedDate.setTime(getMilliseconds());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(cachedDate);
    }

    /**
     * Returns a string representation of the time in milliseconds.
     *
     * @param milliseconds time to format.
     * @return string form of the date.
     */
    public static String formatAsDate(long milliseconds) {
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
        return fmt.format(new Date(milliseconds));
    }

    /**
     * Returns a string representation of a timestamp which represents an elapsed time.
     * @return string form of the elapsed time.
     */
    public String formatAsElapsed() {
    	
        String ret = "";
        int s = getSeconds();
        if (s == 0) return "0 s";
        if (s > 604800) {
            ret += " " + (s/604800) + "w";
            s %= 604800;
        }
        if (s > 86400) {
            ret += " " + (s/86400) + "d";
            s %= 86400;
        }
        if (s > 3600) {
            ret += " " + (s/3600) + "h";
            s %= 3600;
        }
        if (s > 60) {
            ret += " " + (s/60) + "m";
            s %= 60;
        }
        if (s > 0)  ret += " " + s + "s";
        return ret;
    }

    /**
     * Implementation of Comparable compareTo function.  Allows one to determine
     * the order between two objects of the same type.
     *
     * @param  compareWith the object to compare this instance with
     * @return 0 if equals
     *         -1 if less than
     *         1 if greater than
     * @throws ClassCastException thrown if the compareWith object is not a
     *         Timestamp object
     */
    public int compareTo(Object compareWith) {
        if(!(compareWith instanceof Timestamp))
            throw new ClassCastException("Can only compare Timestamp objects with other Timestamp objects!");

        int comparisonStatus;

        Timestamp otherTimestamp = (Timestamp)compareWith;
        if(otherTimestamp.isGreaterThan(this))
            comparisonStatus = -1;
        else if(otherTimestamp.equals(this))
            comparisonStatus = 0;
        else
            comparisonStatus = 1;

        return comparisonStatus;
    }

    public static void main(String[] args) throws Exception {
        PropertiesUtil  prop = new PropertiesUtil();
        prop.put("use.native.timestamps", "true");
        prop.put("timeserver.host", System.getProperty("timeserver.host", "localhost"));
        prop.put("timeserver.port", System.getProperty("timeserver.port", "30020"));
        Timestamp.initialize(prop, true);
        Timestamp   local = new Timestamp();
        Timestamp   server = new Timestamp();
        local.timestamp();
        IOException noServer = null;
        try {
            server.timestampServerTime();
        } catch (IOException ioe) {
            noServer = ioe;
        }

        System.out.println("Local: " + local);
        System.out.println("         : " + local.formatAsDate("MM/dd/yy HH:mm:ss.SSS"));
        if (noServer != null) {
            System.out.println("Server: none at " + timer.timeServerHost + ":" + timer.timeServerPort + " (" + noServer + ")");
            return;
        }
        System.out.println("Server: " + server);
        System.out.println("         : " + server.formatAsDate("MM/dd/yy HH:mm:ss.SSS"));
    }

    public static Timestamp createThreadTimestamp() {
        if(USE_CPU_TIMESTAMPS)
            return new ThreadTimestamp();
        else
            return new Timestamp(Timestamp.ZERO);
    }


    public Timestamp() {
        super();
    }

    public Timestamp(int seconds, int useconds) {
        this();
        timestamp(seconds, useconds);
    }

    public Timestamp(long milliseconds) {
        this();
        timestamp(milliseconds);
    }

    public Timestamp(Timestamp t) {
        this();
        timestamp(t);
    }

    public Timestamp(String s) throws NumberFormatException {
        this();
        timestamp(s);
    }

    public Timestamp(Double t) {
        this(t.doubleValue());
    }

    public Timestamp(double t) {
        this();
        if(t < 0) {
            negative = true;
            t *= -1;
        } else {
            negative = false;
        }
        int seconds = (int)t;
        int useconds= (int)((t - seconds) * 1000000);

        boolean wasNegative = negative;
        timestamp(seconds, useconds);
        negative = wasNegative;
    }
}
