/*
 * Marks one instrumented site: each instance takes the next id from a class-wide counter starting
 * at 1, and capture stays off until setEnabled(true).
 */
package com.melsaro.opal.capture.proxy;

public class Location
{

    public static final String SIG = "Lcom/melsaro/opal/capture/proxy/Location;";
    private static int nextLocationId = 1;
    public final int id;
    public transient boolean captureActive;

    public void setEnabled(boolean b)
    {                    
        captureActive = b;
    }

    public String toString()
    {
        return "[" + id + "]";
    }
        
    public Location()
    {
        // The class lock keeps ids unique across threads.
        synchronized(Location.class)
        {
            id = nextLocationId++;            
        }
        captureActive = false;
    }
}
