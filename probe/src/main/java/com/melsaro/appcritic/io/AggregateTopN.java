package com.melsaro.appcritic.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The top N keys (SQL statements) of a transaction by total latency: per key the call count, the
 * total, lowest and highest latency (ms) and how many calls threw. {@link #entries} is kept in
 * descending order of total latency; when a new key comes and N keys are kept already, the key
 * with the least total latency makes room.
 */
public class AggregateTopN implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int N = 50;

    /** the kept {@link Entry}s, highest total latency first */
    public final List entries = new ArrayList();

    /** key -> Entry */
    private transient Map index;

    public synchronized void addValue(String key, int latency, boolean exceptionThrown) {
        if (index == null) {
            index = new HashMap();
            for (int i = 0; i < entries.size(); i++) {
                index.put(((Entry) entries.get(i)).key, entries.get(i));
            }
        }
        Entry e = (Entry) index.get(key);
        int pos;
        if (e == null) {
            if (entries.size() >= N) {
                index.remove(((Entry) entries.remove(entries.size() - 1)).key);
            }
            e = new Entry(key);
            index.put(key, e);
            entries.add(e);
            pos = entries.size() - 1;
        } else {
            pos = entries.indexOf(e);
        }
        e.add(latency, exceptionThrown);
        // move up to keep the order
        while (pos > 0 && ((Entry) entries.get(pos - 1)).totalTime < e.totalTime) {
            entries.set(pos, entries.get(pos - 1));
            pos--;
        }
        entries.set(pos, e);
    }

    public synchronized void reset() {
        entries.clear();
        index = null;
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /** The figures of one key. */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String key;
        public long count;
        public long totalTime;
        public int minTime = Integer.MAX_VALUE;
        public int maxTime = Integer.MIN_VALUE;
        public long exceptionCount;

        Entry(String key) {
            this.key = key;
        }

        void add(int latency, boolean exceptionThrown) {
            count++;
            totalTime += latency;
            if (latency < minTime) {
                minTime = latency;
            }
            if (latency > maxTime) {
                maxTime = latency;
            }
            if (exceptionThrown) {
                exceptionCount++;
            }
        }
    }
}
