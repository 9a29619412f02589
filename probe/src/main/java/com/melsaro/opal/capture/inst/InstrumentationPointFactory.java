/*
 * Turns named profile entries into instrumentation points and decides what happens when two points
 * clash. definePoint builds one ScopeData and Detail per name and then chooses the implementation.
 * An explicit point class comes first; if there is none, the class list configured for the keyword
 * is used; with neither key present, it falls back to CallerMethod, OutboundCalleeMethod or
 * CalleeMethod based on the scope and detail flags. Each non-null point is registered with the
 * InstrumentationControl. Point classes are created by reflection through a public four-argument
 * constructor. checkForConflict looks up both points' answers in a 5x5 table and may pass a point
 * to AggregateData; resolveConflict logs the set and returns null.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

public class InstrumentationPointFactory implements ILoggerDefines {

    private static final boolean DEBUG_CONFLICTS = false;

    /** Conflict Resolution Return Codes */
    public static final int C_NONE      = 0x00;
    public static final int C_CONFLICT  = 0x01;
    public static final int C_REPLACE   = 0x02;
    
    /** Conflict Resolution Types */
    public static final int CONFLICT_UNKNOWN = 0;
    public static final int CONFLICT_AGGREGATE_SELF = 1;
    public static final int CONFLICT_AGGREGATE_OTHER = 2;
    public static final int CONFLICT_USE_SELF = 3;
    public static final int CONFLICT_USE_OTHER = 4;

    /**
     * Names listed in the same order as the CONFLICT_* codes 0 to 4, so a code can be used
     * directly as an index.
     */
    private static final String[] CONFLICT_TO_STRING = new String[]{
        "CONFLICT_UNKNOWN",     
        "CONFLICT_AGGREGATE_SELF",     
        "CONFLICT_AGGREGATE_OTHER",
        "CONFLICT_USE_SELF",
        "CONFLICT_USE_OTHER"
        };
        
    /** Conflict Resolution Table, indexed [existing][new] */
    public static final int[][] CONFLICT_RESOLUTION = new int[][] {
        /* ([5][5]) */
        { C_CONFLICT, C_CONFLICT, C_REPLACE,   C_REPLACE,   C_NONE }, 
        { C_CONFLICT, C_NONE,     C_REPLACE,   C_CONFLICT,  C_NONE }, 
        { C_NONE,     C_NONE,     C_NONE,      C_CONFLICT,  C_NONE }, 
        { C_NONE,     C_CONFLICT, C_CONFLICT,  C_CONFLICT,  C_NONE }, 
        { C_REPLACE,  C_REPLACE,  C_REPLACE,   C_REPLACE,   C_NONE } 
    };

    
    public static void definePoint(String pointName, ProfileReader reader, 
                               InstrumentationControl instrumentationControl) {
        IInstrumentationPoint[] ips = null;


        /*
         * create the dataScope to be used by all instrumentation points
         */
        ScopeData dataScope = new ScopeData( pointName, reader );

        /*
         * create the dataDetail to be used by all instrumentation points
         */
        Detail detail = new Detail( pointName, reader, (instrumentationControl.getModule()).getModuleProperties());


        // The explicit "point" key has priority; when it is present, keyword and the built-in
        // fallback are never consulted, even if the class fails to load.
        String className = reader.getProfileString(pointName, "point", null);
        if (className!=null) {
            IInstrumentationPoint ip = loadPointClass( pointName, className, reader, dataScope, detail );
            if ( null != ip) {
            	ips = new IInstrumentationPoint[] { ip };
            }
        } else {

            /* Check to see if there is a keyword */
            String keyword = reader.getProfileString(pointName, "keyword", null);
            if (keyword!=null) {
                // Lowercased before lookup, so module property keys must be lower case to match.
                keyword = keyword.toLowerCase();
                
                PropertiesUtil properties = instrumentationControl.getModule().getModuleProperties(); 

                String[] classNames = properties.getPropertyList( keyword, (String[])null );
                // A keyword without a configured class list ends definePoint with a warning and no
                // point at all, and the built-in fallback is not used.
                if (classNames==null) {
                    LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, "Unable to find keyword implementation(s) for: "+keyword);
                    return;
                }
                
                // loadPointClasses always returns an array, so the fallback below is skipped for
                // keywords even when every class failed to load; those null entries are filtered
                // out at registration.
                ips = loadPointClasses(pointName, classNames, reader, dataScope, detail );
                
            }

            // Reached only when the profile has neither a point key nor a keyword.
            if (ips == null) {
                // Scoped points and detail flag 4 get the CallerMethod.
                ips = new IInstrumentationPoint[1];
                // Scoped points and the CALLER_INFO detail take precedence, so OUTBOUND_CALL
                // decides only between the two callee types.
                if (dataScope.isScoped() || detail.isEnabled(Detail.CALLER_INFO)) {
                    ips[0] = new CallerMethod(pointName, reader, dataScope, detail);
                } else {
                    // Here we decide if we should use the OutboundCalleeMethod or CalleeMethod
                    if (detail.isEnabled(Detail.OUTBOUND_CALL)) {
                        ips[0] = new OutboundCalleeMethod(pointName, reader, dataScope, detail);
                    } else {
                        ips[0] = new CalleeMethod(pointName, reader, dataScope, detail);
                    }
                }
            }
        }
        
        // ips is still null here only when an explicit point class could not be loaded.
        if (ips == null) return;
        
        for (int i=0; i<ips.length; i++) {
        	if ( null != ips[i] ) {
        		instrumentationControl.addPoint( ips[i] );
        	}
        }
    }
    
    /**
     * Each class gets copies of the scope and detail made with copy constructors, so no two points
     * are built on the same ScopeData or Detail objects. The initial assignments are overwritten
     * on the first pass.
     */
    private static IInstrumentationPoint[] loadPointClasses(String pointName, String[] classNames, ProfileReader reader, 
    														ScopeData originalScope, Detail originalDetail) {
    	ScopeData scope = originalScope;
    	Detail detail = originalDetail;
    	
        IInstrumentationPoint[] ret = new IInstrumentationPoint[ classNames.length ];
        
        for(int i=0; i<classNames.length; i++) {
        	// Make a copy of the scope and detail for each point
        	scope = new ScopeData(originalScope);
        	detail = new Detail(originalDetail);
        	
        	ret[i] = loadPointClass(pointName, classNames[i], reader, scope, detail);
        }
        
        return ret;
    }
    
    /**
     * Class.forName(String) resolves through the loader of this factory class, and getConstructor
     * finds only a public constructor. Every failure is logged and turns into a null return
     * instead of an exception.
     */
    private static IInstrumentationPoint loadPointClass(String pointName, String className,
                                                    ProfileReader reader, ScopeData dataScope, 
                                                    Detail detail) {
    	
        try {
            Class instrumentationPointClass = Class.forName(className);
            
            Constructor constructor = instrumentationPointClass.getConstructor(
                    new Class[] { String.class, 
                                 ProfileReader.class, 
                                 ScopeData.class, 
                                 Detail.class });
            return (IInstrumentationPoint)constructor.newInstance(new Object[] { pointName, reader, dataScope, detail});
        } catch (ClassNotFoundException cnfe) {
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, "Unable to find point class "+className+" for ["+pointName+"]");
        } catch (NoSuchMethodException nsme) {
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, "Unable to find constructor in class "+className+" for ["+pointName+"]");
        } catch (ClassCastException cce) {
            // Raised by the cast when the created object does not implement IInstrumentationPoint.
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Class is not an InstrumentationPoint: "+className, cce);
        } catch(InstantiationException ie){
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Error instantiating class: "+className, ie);
        } catch(IllegalAccessException iae){
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Error instantiating class:"+className, iae);
        } catch(InvocationTargetException ite ){
            // The exception thrown inside the point's constructor is the one logged, not the
            // reflection wrapper.
            Throwable t=ite.getTargetException();
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, "Error instantiating class:"+className, t);
        }
        return null;
    }

    /**
     * Each point rates the other, and the two codes index the table as row existing and column
     * new. For example, existing 2 (CONFLICT_AGGREGATE_OTHER) with new 3 (CONFLICT_USE_SELF) gives
     * C_CONFLICT, while existing 0 with new 2 gives C_REPLACE. C_CONFLICT leaves the switch with
     * no side effect.
     */
    public static int checkForConflict(IInstrumentationPoint existingPoint, IInstrumentationPoint newPoint,
                               AggregateData aggregateData) {
        int existingReturn = existingPoint.conflictsWith(newPoint);
        int newReturn = newPoint.conflictsWith(existingPoint);

        int conflict = -1;
        try {
            // A code outside 0 to 4, including a negative one, throws here and is reported as
            // C_CONFLICT by the catch.
            conflict = CONFLICT_RESOLUTION[existingReturn][newReturn];

            switch (conflict) {
                case C_NONE:
                    // Both points stay, and the new one is aggregated. For example, existing 2
                    // with new 1 gives C_NONE, and since existing is CONFLICT_AGGREGATE_OTHER the
                    // new point is added.
                    if ((CONFLICT_AGGREGATE_OTHER==existingReturn ||
                         CONFLICT_AGGREGATE_SELF==newReturn) && 
                         aggregateData!=null) {
                        aggregateData.add(newPoint);
                    }                     
                    break;
                case C_REPLACE: 
                    // The new point takes over, and the old one is aggregated when asked. For
                    // example, existing 1 with new 2 gives C_REPLACE, and both conditions hold, so
                    // the existing point is added.
                    if ((CONFLICT_AGGREGATE_SELF==existingReturn || 
                         CONFLICT_AGGREGATE_OTHER==newReturn) && 
                         aggregateData!=null) {
                        aggregateData.add(existingPoint);
                    }                     
                    break;
            }            
            return conflict; 
        } catch (ArrayIndexOutOfBoundsException e) {
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Invalid conflict return.  Existing: "+
                           existingReturn+" New: "+newReturn,e);
            return C_CONFLICT;
        }
    }

    /**
     * Logs a warning followed by each point's toString, and always returns null, so the caller is
     * never given a chosen point.
     */
    public static IInstrumentationPoint resolveConflict(Set conflictList) {
        LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING,
                          "!! Instrumentation Point conflict detected!");
        for(Iterator i=conflictList.iterator();i.hasNext();){
            IInstrumentationPoint ip = (IInstrumentationPoint)i.next();
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, ip.toString());
        }

        return null;
    }

}
