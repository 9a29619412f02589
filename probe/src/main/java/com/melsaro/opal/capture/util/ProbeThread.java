/*
 * Thread whose constructors both mark it daemon, so it does not hold the JVM open by itself.
 */
package com.melsaro.opal.capture.util;

public class ProbeThread extends Thread {

    public ProbeThread(Runnable target, String name) {
        super(target, name);
        this.setDaemon(true);
    }

    public ProbeThread(Runnable target) {
        super(target);
        this.setDaemon(true);
    }


}
