package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

/**
 * This class is used to communicate object context information from instrumented classes.
 * The instrumentation should add calls to this class in locations that expose event information
 * such as database calls.
 */
public class ObjectContextProxy
    extends com.melsaro.opal.capture.proxy.AnyProxy
{
    private static IObjectContext agent;

    public static boolean contextAgentChanged = false;

    static
    {
        acquireImplementation();
    }


    private synchronized static void acquireImplementation()
    {
        try
        {
            agent = (IObjectContext) getModuleObject("capture", "objectContext");
            contextAgentChanged = false;
        }
        catch (Throwable t)
        {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }


	/**
	 * Updates context for SQL events.
     * @param location Location object
     * @param jdbcStatement JDBC statement
     * @param sql SQL text
	 */	
	public static void updateSQLContext (Location location, Object jdbcStatement, String sql)
    {
        if (contextAgentChanged)
        {
            acquireImplementation();
        }
        if (agent == null)
        {
            return;
        }
        agent.updateSQLContext(location, jdbcStatement, sql);
    }


	/**
	 * Updates context for jdbc prepare events.
     * @param location Location object
     * @param jdbcStatement JDBC statement
     * @param sql SQL text
	 */	
	public static void updatePrepareContext(Location location, Object jdbcStatement, String sql)
    {
        if (contextAgentChanged)
        {
            acquireImplementation();
        }
        if (agent == null)
        {
            return;
        }
        agent.updatePrepareContext(location, jdbcStatement, sql);
    }

}
