package com.melsaro.opal.capture.inst;

/**
 * The application that InstrumentJobTest runs under the probe in a child JVM; the
 * test's points file selects some of its methods and call sites.
 */
public class InstrumentedApp {
    String work(String s) { return s + "!"; }

    String work(int i) { return String.valueOf(i); }

    int calc(int a) { return a * 2; }

    int helper() { return 1; }

    int scoped() { return helper(); }

    int unscoped() { return helper(); }

    /** Not selected by the points file; the test has /inst/instrumentClass re-instrument it. */
    static class Idle {
        static void idle() {
        }
    }

    public static void main(String[] args) throws Exception {
        InstrumentedApp app = new InstrumentedApp();
        long end = System.currentTimeMillis() + 4000;
        try {
            while (System.currentTimeMillis() < end) {
                app.work("x");
                app.work(1);
                app.calc(2);
                app.scoped();
                app.unscoped();
                Idle.idle();
                Thread.sleep(100);
            }
            System.out.println("snippet=" + System.getProperty("snippet") + " refused=" + System.getProperty("refused"));
        } finally {
            System.exit(0);    // the probe's threads would keep the JVM alive
        }
    }
}
