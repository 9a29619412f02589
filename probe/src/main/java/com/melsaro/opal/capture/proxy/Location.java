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
        synchronized(locationClass != null ? locationClass : (locationClass = classForName("com.melsaro.opal.capture.proxy.Location")))
        {
            id = nextLocationId++;            
        }
        captureActive = false;
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    private static Class locationClass;
}
