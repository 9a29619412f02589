package com.melsaro.appcritic.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile's available slices: one aggregate timed record (name, count, times) per
 * transaction that has data.
 */
public class SliceList implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List slices;

    public SliceList(int capacity) {
        slices = new ArrayList(capacity);
    }
}
