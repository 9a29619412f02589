// Stand-in for the product's native "systemmetrics" executable, which SystemCollectorFacade runs as a child
// process (through the launcher script stubs/systemmetrics). It speaks the same line protocol on stdin and
// stdout (US-ASCII): "A<m1,m2,..>" -> the accepted names, "L" -> all names, "C" -> one value per accepted
// name, "S" -> exit; stderr lines start with the log level W, I, D or S. The figures are this machine's,
// read from /proc (NaN where a figure cannot be read).
package com.melsaro.standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SystemMetrics {
    /** load average (1 min), CPU use (% since the last collection), memory (bytes), context switches (total) */
    static final String[] NAMES = {"loadaverage", "cpuutilization", "memorytotal", "memoryfree",
                                   "memoryavailable", "contextswitches"};

    private String[] accepted = new String[0];
    private long lastBusy;
    private long lastTotal;

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "US-ASCII"));
        SystemMetrics metrics = new SystemMetrics();
        System.err.println("ISystem metrics stand-in started, reading /proc");
        String line;
        while ((line = in.readLine()) != null && !line.equals("S")) {
            if (line.startsWith("A")) {
                metrics.accept(line.substring(1));
                System.out.println(join(metrics.accepted));
            } else if (line.equals("L")) {
                System.out.println(join(NAMES));
            } else if (line.equals("C")) {
                System.out.println(metrics.collect());
            } else {
                System.err.println("WUnknown command [" + line + "]");
            }
            System.out.flush();
        }
    }

    /** Keeps the requested names that are known, in the requested order. */
    void accept(String requested) {
        List names = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(requested, ","); st.hasMoreTokens(); ) {
            String name = st.nextToken().trim();
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equalsIgnoreCase(name)) {
                    names.add(NAMES[i]);
                }
            }
        }
        accepted = (String[]) names.toArray(new String[names.size()]);
    }

    /** @return the values of the accepted metrics, comma separated */
    String collect() {
        String stat = read("/proc/stat");
        String meminfo = read("/proc/meminfo");
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < accepted.length; i++) {
            double value;
            if (accepted[i].equals("loadaverage")) {
                value = number(read("/proc/loadavg"), "", 1);
            } else if (accepted[i].equals("cpuutilization")) {
                value = cpuUtilization(stat);
            } else if (accepted[i].equals("memorytotal")) {
                value = number(meminfo, "MemTotal:", 2) * 1024;
            } else if (accepted[i].equals("memoryfree")) {
                value = number(meminfo, "MemFree:", 2) * 1024;
            } else if (accepted[i].equals("memoryavailable")) {
                value = number(meminfo, "MemAvailable:", 2) * 1024;
            } else {
                value = number(stat, "ctxt", 2);
            }
            values.append(i == 0 ? "" : ",").append(value);
        }
        return values.toString();
    }

    /** @return the % of CPU time not idle since the last call (since boot at the first) */
    private double cpuUtilization(String stat) {
        int start = stat.indexOf("cpu ");
        if (start < 0) {
            return Double.NaN;
        }
        int end = stat.indexOf('\n', start);
        StringTokenizer st = new StringTokenizer(stat.substring(start + 4, end < 0 ? stat.length() : end));
        long total = 0;
        long idle = 0;
        for (int i = 0; st.hasMoreTokens(); i++) {
            long ticks = Long.parseLong(st.nextToken());
            total += ticks;
            if (i == 3 || i == 4) { // idle, iowait
                idle += ticks;
            }
        }
        long busy = total - idle;
        double use = total == lastTotal ? 0 : 100.0 * (busy - lastBusy) / (total - lastTotal);
        lastBusy = busy;
        lastTotal = total;
        return use;
    }

    /** @return the n-th (1-based) word of the line starting with the key, as a number, or NaN */
    private static double number(String text, String key, int n) {
        int start = text.startsWith(key) ? 0 : text.indexOf("\n" + key) + 1;
        if (text.length() == 0 || (start == 0 && !text.startsWith(key))) {
            return Double.NaN;
        }
        int end = text.indexOf('\n', start);
        StringTokenizer st = new StringTokenizer(text.substring(start, end < 0 ? text.length() : end));
        for (int i = 1; i < n && st.hasMoreTokens(); i++) {
            st.nextToken();
        }
        return st.hasMoreTokens() ? Double.parseDouble(st.nextToken()) : Double.NaN;
    }

    private static String read(String file) {
        StringBuffer text = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            System.err.println("WCannot read " + file + ": " + e);
        }
        return text.toString();
    }

    private static String join(String[] names) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            s.append(i == 0 ? "" : ",").append(names[i]);
        }
        return s.toString();
    }
}
