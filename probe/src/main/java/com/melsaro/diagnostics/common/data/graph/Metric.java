package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

/**
 * A kind of value a record reports (count, last value, minimum ...), the statistic a trend shows
 * ({@link Type}) and the parsed description of a metric ({@link Desc}).
 */
public class Metric implements Serializable {

    public static final Metric COUNT = new Metric("count", Type.COUNT);
    public static final Metric VALUE = new Metric("value", Type.VALUE);
    public static final Metric MINIMUM = new Metric("minimum", Type.MINIMUM);
    public static final Metric MAXIMUM = new Metric("maximum", Type.MAXIMUM);
    public static final Metric AVERAGE = new Metric("average", Type.AVERAGE);
    public static final Metric TOTAL_TIME = new Metric("total time", Type.TOTAL);

    public final String name;
    public final Type type;

    private Metric(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /** The statistic of a record or trend slot. */
    public static class Type implements Serializable {
        public static final Type COUNT = new Type("count");
        public static final Type VALUE = new Type("value");
        public static final Type MINIMUM = new Type("minimum");
        public static final Type MAXIMUM = new Type("maximum");
        public static final Type AVERAGE = new Type("average");
        public static final Type TOTAL = new Type("total");

        public final String name;

        private Type(String name) {
            this.name = name;
        }
    }

    /** A parsed metric description <code>label|unit|group</code>. */
    public static class Desc implements Serializable {
        public final String label;
        public final String unit;
        public final String group;

        public Desc(String label, String unit, String group) {
            this.label = label;
            this.unit = unit;
            this.group = group;
        }
    }
}
