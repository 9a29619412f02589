/*
 * Turns an object seen at an instrumented call into a display string for a transaction: a portlet
 * title, a message destination, or a web-service description. getArgumentContext picks a
 * ContextManager from a static map keyed by the processing rule string. That manager takes the
 * callee (whichArg 0) or an argument via getArg and reads values from it through chains of
 * reflective calls. Most of those calls go through ContextManager.callMethod, which keeps a
 * two-level cache of Method objects (receiver class, then method-name hash) guarded by two locks
 * and counted by three metrics registered at class load. Web-service managers hand their values to
 * formatWebService; an exception along any chain yields null, in most managers after a logged
 * warning.
 */
package com.melsaro.opal.capture;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.util.WeakMRUHashMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Retrieves the portlet name to display for a transaction.
 */
public class PortletContext {

  /**
   * Counts every callMethod call, whatever its outcome; because each call bumps at most one of the
   * two miss counters, lookups equal hits plus L1 misses plus L2 misses.
   */
  private static final LongCounterMetric metricPortletMethodCacheLookups = new LongCounterMetric("# of", "cache entry lookups", "total number of lookups into the portlet method cache");
  /**
   * Bumped when the receiver's class has no inner map yet; such a call resolves the method while
   * still holding the outer lock and never also counts as an L2 miss.
   */
  private static final LongCounterMetric metricPortletMethodCacheL1Misses = new LongCounterMetric("# of", "L1 cache misses", "total number of L1 (class) misses in the portlet method cache");
  /**
   * Bumped when the class already has an inner map but no entry under the method name's hash code.
   */
  private static final LongCounterMetric metricPortletMethodCacheL2Misses = new LongCounterMetric("# of", "L2 cache misses", "total number of L2 (method) misses in the portlet method cache");

  /**
   * Runs before the static block at the end of the class, since static initializers execute in
   * textual order; it only registers the counters and needs none of the maps.
   */
  static
  {
    // Provider whose only role here is to supply the name "PortletContextCache" under which the
    // three counters are grouped.
    IMetricProvider imp = new IMetricProvider()
    {
      public String getMetricProviderName()
      {
        return "PortletContextCache";
      }
    };
    Metrics.addMetric(imp, metricPortletMethodCacheLookups);
    Metrics.addMetric(imp, metricPortletMethodCacheL1Misses);
    Metrics.addMetric(imp, metricPortletMethodCacheL2Misses);
  }


    /** Provides the mapping between the portlet context and the ContextManager that knows how to get tokens and values
     * out of the context. **/
    private static final Map contextManagersMap;
    /**
     * Outer level of the reflective method cache: maps a receiver Class to an OpenIntObjectHashMap
     * from method-name hash code to Method. Guarded by its own monitor, while each inner map is
     * guarded by its own monitor in callMethod.
     */
    private static final Map portletMethodsCache;

    /**
     * Length of the fixed parts of a formatted web service argument, plus one.
     */
    private static final int WS_ARG_BASE_LENGTH;

    /**
     * @param callee the callee object of the method
     * @param args the arguments of the method
     * @param whichArg 0 if checking the callee, otherwise, the arg index
     * @param argumentProcessing the argument processing rule to process the arguments with
     * @return the context information found for the arguments, or null if none was found
     */
    public static String getArgumentContext(Object callee, IMethodSignature args, int whichArg, String argumentProcessing) {
    	// Either missing input ends the lookup with null before the manager map is consulted.
    	if (args == null || argumentProcessing == null) return null;

    	// The map is filled only in the static initializer and only read here; a rule string with
    	// no registered manager yields null.
    	ContextManager cMan = (ContextManager)contextManagersMap.get(argumentProcessing);
    	if (cMan == null) return null;

    	// The rule string is also passed as the token; none of the managers here read that
    	// parameter, they pick their object from whichArg alone.
    	return cMan.getTokenValText(callee, args, whichArg, argumentProcessing);
    }

    /**
     * Picks the object a manager inspects: index 0 means the callee itself, and any other value is
     * handed to args.getArg unchanged, so whichArg 2 reads args.getArg(2).
     */
    public static Object getArg(Object callee, IMethodSignature args, int whichArg) {
        return (whichArg == 0) ? callee : args.getArg(whichArg);
    }

    /**
     * Base of every manager: each subclass implements getTokenValText as a chain of callMethod or
     * callDeclaredMethod calls, all of which share the class-level method cache.
     */
    private static abstract class ContextManager {

        /**
         * Retrieve a text value for a specific token in relation to the given portlet context.
         */
        protected abstract String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token);

        protected Object callMethod(Object object, String methodName, Class[] signature, Object[] methodArgs, boolean useDeclaredMethod)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            // The cache key is the receiver's runtime class, not the declaring type, so two
            // subclasses sharing a method each get their own entry. A null object throws
            // NullPointerException here, which is how a null link in a manager's chain reaches
            // that manager's catch block.
            Class classKey = object.getClass();
            Method method = null;

            // okay, first check our method cache. Note the method cache has an inner int hash map that is
            // refreshed at the class level.
            OpenIntObjectHashMap methodMap = null;

            // guard the class-level cache
            synchronized (portletMethodsCache) {
              // Counted before the lookup, so calls that later fail with NoSuchMethodException
              // still count as lookups.
              metricPortletMethodCacheLookups.increment();
              methodMap = (OpenIntObjectHashMap)portletMethodsCache.get(classKey);
              if (methodMap == null) {
                metricPortletMethodCacheL1Misses.increment();

                // If resolution throws, the exception leaves the synchronized block before
                // anything is put, so the class stays uncached and its next call misses L1 again.
                if (useDeclaredMethod) method = classKey.getDeclaredMethod(methodName, signature);
                else method = classKey.getMethod(methodName, signature);
                // Lets invoke reach the method even when it or its declaring class is not public,
                // for example a public method of a package-private implementation class.
                method.setAccessible(true);

                // Seeds the new inner map with the method just found; because method is now
                // non-null, the second-level block below is skipped for this call.
                methodMap = new OpenIntObjectHashMap(16);
                methodMap.put(methodName.hashCode(), method);
                portletMethodsCache.put(classKey, methodMap);
              }
            }

            // Non-null only on the L1-miss path; otherwise the class already had an inner map and
            // the method is looked up there by name hash.
            if (method == null)
            {
              // Locks only this class's inner map, so second-level lookups for different classes
              // don't contend on the outer lock. The key is methodName.hashCode() alone; the
              // signature and useDeclaredMethod are not part of it.
              synchronized (methodMap) {
                method = (Method)methodMap.get(methodName.hashCode());

                if (method == null) {
                  metricPortletMethodCacheL2Misses.increment();

                  if (useDeclaredMethod) method = classKey.getDeclaredMethod(methodName, signature);
                  else method = classKey.getMethod(methodName, signature);
                  method.setAccessible(true);

                  methodMap.put(methodName.hashCode(), method);
                }
              }
            }

            // Invoked outside both locks. An exception thrown by the target arrives wrapped in
            // InvocationTargetException, and methodArgs may be null for zero-parameter methods.
            return method.invoke(object, methodArgs);
        }

        /**
         * Public lookup via Class.getMethod, which also finds public methods inherited from
         * superclasses and interfaces.
         */
        protected Object callMethod(Object object, String methodName, Class[] signature, Object[] methodArgs)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            return callMethod(object, methodName, signature, methodArgs, false);
        }

        /**
         * Lookup via Class.getDeclaredMethod, which finds methods of any access but only those
         * declared by the receiver's own class, not inherited ones.
         */
        protected Object callDeclaredMethod(Object object, String methodName, Class[] signature, Object[] methodArgs)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            return callMethod(object, methodName, signature, methodArgs, true);
        }

    }

    /********************************************************
     * Context managers for use in retrieving context information from portlet contain objects
     * from various portlet containers:
     *
     * 1) BEA Portlets
     * 2) IBM Portlets
     * 3) SAP Portlets
     *
     ********************************************************/

    private static abstract class BEAPortletContextManager extends ContextManager {
        protected Object getWindowObject(Object controlObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            // Resolves getWindow with an empty signature; its result is the object
            // getTitleAndLabelFromWindowObject reads.
            return callMethod(controlObject, "getWindow", new Class[0], null);
        }

        protected String getTitleAndLabelFromWindowObject(Object windowObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            String title = (String)callMethod(windowObject, "getTitle", new Class[0], null);
            String label = (String)callMethod(windowObject, "getLabel", new Class[0], null);
            // StringBuffer.append(null) writes "null", so a title "Home" with a null label gives
            // "Home - null"; a non-String result from either getter fails the cast instead.
            return new StringBuffer().append(title).append(" - ").append(label).toString();
        }
    }

    /**
     * A window context manager. Returns the title and label of a BEA window object.
     */
    private static class BEAWindowContextManager extends BEAPortletContextManager {
        /**
         * Treats the selected object as the window itself. Any exception, a cast failure included,
         * returns null without logging.
         */
        public String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token) {
            try {
                return getTitleAndLabelFromWindowObject(PortletContext.getArg(callee, args, whichArg));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * A control context manager. BEA control objects can either contain or access a window object
     */
    private static class BEAControlContextManager extends BEAPortletContextManager {
        /**
         * Differs from the window manager by first asking the selected object for its window via
         * getWindow; a null window returns null before title and label are read.
         */
        public String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token) {
            try {

                Object windowObject = this.getWindowObject(PortletContext.getArg(callee, args, whichArg));
                if (windowObject == null) return null;

                return getTitleAndLabelFromWindowObject(windowObject);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * A context manager for retrieving context information from the SAP Portal Component object.
     */
    private static class SAPPortletContextManager extends ContextManager {
        public String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token) {
            Object tokenCtx = PortletContext.getArg(callee, args, whichArg);
            try {
                // getNode is looked up with getDeclaredMethod, so it must be declared on the
                // runtime class of the selected object itself; an inherited getNode throws
                // NoSuchMethodException and the result is null.
                Object nodeObject = callDeclaredMethod(tokenCtx, "getNode", new Class[0], null);
                if (nodeObject == null) return null;
                // getNodeName is resolved publicly, and its result must be a String or the cast
                // fails and null is returned.
                return (String)callMethod(nodeObject, "getNodeName", new Class[0], null);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * A context manager for retrieving context information from an IBM portlet request object.
     */
    private static class IBMPortletContextManager extends ContextManager {
        /**
         * Reads the locale and portlet settings from the selected request object, then calls a
         * getTitle found by name on the settings object. Exceptions are logged and leave title
         * null.
         */
        public String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token) {
            Object request = PortletContext.getArg(callee, args, whichArg);
            String title = null;
            try {
                Object locale = callMethod(request, "getLocale", new Class[0], null);
                Object portletSettings = callMethod(request, "getPortletSettings", new Class[0], null);

                // The second argument is passed as null, so the chosen getTitle must take exactly
                // two parameters with the first accepting the locale; otherwise invoke throws
                // IllegalArgumentException, which is logged.
                Object[] methodArgs = new Object[]{locale, null};
                Method getTitleMethod = null;
                // Scanned directly rather than through callMethod, so this lookup neither uses the
                // method cache nor needs a signature; the first public method named getTitle in
                // the array wins, and getMethods returns methods in no particular order.
                Method[] portletSettingsMethods = portletSettings.getClass().getMethods();

                for(int i=0; i < portletSettingsMethods.length;i++){
                    if(portletSettingsMethods[i].getName().equals("getTitle")){
                        getTitleMethod = portletSettingsMethods[i];
                        break;
                    }
                }
                // With no getTitle found, the method returns null without logging.
                if(getTitleMethod != null) {
                  Object titleObj = getTitleMethod.invoke(portletSettings, methodArgs);
                  // A null result from getTitle throws NullPointerException here, caught below, so
                  // title stays null.
                  title = titleObj.toString();
                }
            } catch (Exception e) {
                    LoggerManager.warning(IBMPortletContextManager.class,  "Error getting token values from object: " + request.getClass().getName(), e);
            }
            return title;
        }
    }

    /**
     * A context manager for retrieving context information from the JSR168 Portlet object.
     */
    private static class JSR168PortletContextManager extends ContextManager {
        /**
         * Uses two objects: the callee is treated as the portlet, giving config and portlet name,
         * while the selected argument is treated as the request, giving the locale. The result is
         * "name - title", e.g. "cart - Shopping Cart".
         */
        public String getTokenValText(Object genericPortlet, IMethodSignature args, int whichArg, String token) {
        	Object request = PortletContext.getArg(genericPortlet, args, whichArg);
            try
            {
            	Object config = callMethod(genericPortlet, "getPortletConfig", new Class[0], null);
            	Object portletName = callMethod(config, "getPortletName", new Class[0], null);

            	Object locale = callMethod(request, "getLocale", new Class[0], null);

            	// The signature uses the locale's runtime class, so getResourceBundle is found
            	// only if it is declared with a parameter of exactly that class.
            	Class[] getResourceSig = new Class[] {locale.getClass()};
            	Object[] getResourceArgs = new Object[]{locale};
            	Object resourceBundle = callMethod(config, "getResourceBundle", getResourceSig, getResourceArgs);

            	Class[] getStringSig = new Class[] {String.class};
            	// Reads the title from the bundle under this fixed key; a null bundle or a failing
            	// getString lands in the catch and returns null after a warning.
            	Object[] getStringArgs = new Object[] {"javax.portlet.title"};
            	Object portletTitle = callMethod(resourceBundle, "getString", getStringSig, getStringArgs);

            	return new StringBuffer().append(portletName).append(" - ").append(portletTitle).toString();
            }
            catch (Exception e)
            {
                LoggerManager.warning(IBMPortletContextManager.class,  "Error getting token values from object: " + genericPortlet.getClass().getName(), e);
            }
            return null;
        }
    }

    /**
     * A context manager for retrieving context information from the WLS8.1 Web Service Operation object.
     *
     *  The port provides the web service, which has the name and namespace.
     *  The operation object contains the operation name.
     */
    private static class BEAWL81OperationContextManager extends ContextManager {
      /**
       * Builds a DIAG_ARG string from the selected operation: service name and namespace come
       * through port then service, the operation name from the operation itself. No target is
       * read, so the target field reads "null".
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object operation = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object port = callMethod(operation, "getPort", new Class[0], null);
          Object webService = callMethod(port, "getService", new Class[0], null);
          Object serviceName = callMethod(webService, "getName", new Class[0], null);
          Object namespace = callMethod(webService, "getTargetNamespace", new Class[0], null);

          Object operationName = callMethod(operation, "getName", new Class[0], null);
          return formatWebService(serviceName, operationName, null, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the WLS8.1 Web Service Operation object
     * that is also an instance of DefaultOperation
     */
    private static class BEAWL81DefaultOperationContextManager extends ContextManager {
      /**
       * Works on the callee directly and ignores whichArg. Unlike the plain operation manager it
       * also reads a target address from the port's binding info.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        try
        {
          Object port = callMethod(callee, "getPort", new Class[0], null);
          Object webService = callMethod(port, "getService", new Class[0], null);
          Object serviceName = callMethod(webService, "getName", new Class[0], null);
          Object namespace = callMethod(webService, "getTargetNamespace", new Class[0], null);

          // "unnamed".equals also handles a null service name, which then stays null and formats
          // as "null".
          if("unnamed".equals(serviceName))
          {
            // The service is unnamed, so use the port name instead.
            // Keep only the part after the last . if there is one, otherwise use whole name
            serviceName = callMethod(port, "getName", new Class[0], null);
            String name = serviceName.toString();
            // note if name not found, index is set to 0
            int index = name.lastIndexOf(".")+1;
            if(index > 0 && index < name.length())
            {
              serviceName = name.substring(index);
            }
          }

          Object operationName = callMethod(callee, "getName", new Class[0], null);
          Object binding = callMethod(port, "getBindingInfo", new Class[0], null);
          Object targetName = callMethod(binding, "getAddress", new Class[0], null);

          return formatWebService(serviceName, operationName, targetName, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the WAS6 Web Service Operation object.
     *
     * The operation object contains the operation name and the port object.
     * The port object contains the service name and the namespace.
     */
    private static class IBMWAS6OperationContextManager extends ContextManager {
      /**
       * Uses getParent of the selected operation as the port; its WSDL port QName supplies both
       * the local part used as service name and the namespace URI.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object operation = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object port = callMethod(operation, "getParent", new Class[0], null);
          Object wsdlPort = callMethod(port, "getWSDLPort", new Class[0], null);
          Object serviceName = callMethod(wsdlPort, "getLocalPart", new Class[0], null);
          Object namespace = callMethod(wsdlPort, "getNamespaceURI", new Class[0], null);

          Object operationName = callMethod(operation, "getName", new Class[0], null);
          return formatWebService(serviceName, operationName, null, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the WAS6 Web Service Connection object.
     * The connection provides the service; the message context provides the operation and
     * the target end point.
     */
    private static class IBMWAS6ConnectionContextManager extends ContextManager {
      /**
       * Combines two objects: the callee is used as the connection that supplies the service
       * QName, while the selected argument is the message context that supplies the operation and
       * endpoint address. No namespace is read, so ws_ns reads "null".
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object messageContext = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object service = callMethod(callee, "getService", new Class[0], null);
          Object qname = callMethod(service, "getServiceName", new Class[0], null);
          Object serviceName = callMethod(qname, "getLocalPart", new Class[0], null);

          Object operation = callMethod(messageContext, "getOperation", new Class[0], null);
          Object operationName = callMethod(operation, "getName", new Class[0], null);
          Object targetName = callMethod(messageContext, "getTargetEndpointAddress", new Class[0], null);

          return formatWebService(serviceName, operationName, targetName, null);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }
        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the WAS5.1 Web Service MessageContext object.
     */
    private static class IBMWAS51MessageContextManager extends ContextManager {
      /**
       * Service name comes from the port description on the selected message context; the
       * namespace comes from the operation's element QName rather than from the service.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object messageContext = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object port = callMethod(messageContext, "getPortDesc", new Class[0], null);
          Object serviceName = callMethod(port, "getName", new Class[0], null);

          Object operation = callMethod(messageContext, "getOperation", new Class[0], null);
          Object operationName = callMethod(operation, "getName", new Class[0], null);
          Object qname = callMethod(operation, "getElementQName", new Class[0], null);
          Object namespace = callMethod(qname, "getNamespaceURI", new Class[0], null);

          return formatWebService(serviceName, operationName, null, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the WL9.0 Web Service MessageContext object.
     *  The dispatcher child object provides the port; the operation name is a property of the message context.
     */
    private static class BEAWL90MessageContextManager extends ContextManager {
      /**
       * Walks dispatcher, WSDL port and service down to one QName that supplies both the service
       * name and the namespace.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object messageContext = PortletContext.getArg(callee, args, whichArg);
        try
        {

          Object dispatcher = callMethod(messageContext, "getDispatcher", new Class[0], null);
          Object port = callMethod(dispatcher, "getWsdlPort", new Class[0], null);
          Object service = callMethod(port, "getService", new Class[0], null);
          Object qname = callMethod(service, "getName", new Class[0], null);
          Object serviceName = callMethod(qname, "getLocalPart", new Class[0], null);
          Object namespace = callMethod(qname, "getNamespaceURI", new Class[0], null);

          // The operation name is read as a property of the message context; if that property is
          // null, the next callMethod throws and the warning path returns null.
          Object operation = callMethod(messageContext, "getProperty",
            new Class[]{String.class}, new Object[]{"weblogic.wsee.ws.server.OperationName"});
          Object operationName = callMethod(operation, "getLocalPart", new Class[0], null);

          return formatWebService(serviceName, operationName, null, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }
        return null;
      }
    }


    /**
     * A context manager for retrieving context information from the WL9.0 Web Service Stub object.
     */
    private static class BEAWL90StubContextManager extends ContextManager {
      /**
       * The selected argument is not used as a receiver but passed as the String argument of the
       * callee's getMethod, so it must be a String or invoke throws and null is returned.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object method = PortletContext.getArg(callee, args, whichArg);
        try
        {

          Object wsMethod = callMethod(callee, "getMethod",
            new Class[]{String.class}, new Object[]{method});
          Object opqname = callMethod(wsMethod, "getOperationName", new Class[0], null);
          Object operationName = callMethod(opqname, "getLocalPart", new Class[0], null);

          Object wsService = callMethod(callee, "getService", new Class[0], null);
          Object wsdlService = callMethod(wsService, "getWsdlService", new Class[0], null);
          Object qname = callMethod(wsdlService, "getName", new Class[0], null);

          Object serviceName = callMethod(qname, "getLocalPart", new Class[0], null);

          // The target comes from the stub's endpoint address property; no namespace is read, so
          // ws_ns formats as "null".
          Object targetMame = callMethod(callee, "getProperty",
            new Class[]{String.class}, new Object[]{"javax.xml.rpc.service.endpoint.address"});

          return formatWebService(serviceName, operationName, targetMame, null);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }
        return null;
      }
    }

    /**
     * A context manager for retrieving context information from the SAP Web Service Operation object.
     *
     *  The RuntimeContext contains the operation object and the service name
     *  The operation object contains the input config which has a namespace property.
     */
    private static class SAPNW64RuntimeContextManager extends ContextManager {
      /**
       * Reads the service name directly from the selected runtime context, and the operation name
       * and namespace from its operation.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object runtimeContext = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object serviceName = callMethod(runtimeContext, "getWebServiceName", new Class[0], null);

          Object operation = callMethod(runtimeContext, "getOperation", new Class[0], null);
          Object operationName = callMethod(operation, "getOperationName", new Class[0], null);
          // The namespace is in the input config
          Object inputConfig = callMethod(operation, "getInputConfiguration", new Class[0], null);
          Object propDesc = callMethod(inputConfig, "getProperty",
            new Class[]{String.class}, new Object[]{"namespace"});
          // If getProperty returned null, this call throws NullPointerException and the warning
          // path returns null.
          Object namespace = callMethod(propDesc, "getValue", new Class[0], null);

          return formatWebService(serviceName, operationName, null, namespace);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }


    /**
     * A context manager for retrieving context information from the SAP Web Service MimeHttpBinding object.
     *
     */
    private static class SAPNW64MimeHttpBindingContextManager extends ContextManager {
      /**
       * Navigates two named sub-contexts, bindingConfig and then input below it; the operation
       * name comes from the input context and the endpoint URL from the binding config.
       */
      protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token)
      {
        Object context = PortletContext.getArg(callee, args, whichArg);
        try
        {
          Object configContext = callMethod(context, "getSubContext",
            new Class[]{String.class}, new Object[]{"bindingConfig"});
          Object inputContext = callMethod(configContext, "getSubContext",
            new Class[]{String.class}, new Object[]{"input"});

          Object operationName = callMethod(inputContext, "getProperty",
              new Class[]{String.class}, new Object[]{"operationName"});

          // No service name is read from this object, so the fixed "unnamed" is written as
          // ws_name.
          String serviceName = "unnamed";

          Object targetName = callMethod(configContext, "getProperty",
              new Class[]{String.class}, new Object[]{"endpointUrl"});

          return formatWebService(serviceName, operationName, targetName, null);
        } catch (Exception e)
        {
          LoggerManager.warning(BEAWL81OperationContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
        }

        return null;
      }
    }


    /**
     * A context manager for retrieving context information from the JMS Message object.
     * We just want the destination written out
     */
    private static class JMSMessageListenerContextManager extends ContextManager {
        /**
         * Returns only the destination text of the selected message. A null destination yields the
         * empty string, which keeps it apart from the null returned after a logged failure.
         */
        protected String getTokenValText(Object callee, IMethodSignature args, int whichArg, String token) {
            Object runtimeContext = PortletContext.getArg(callee, args, whichArg);
            try {
                Object destination = callMethod(runtimeContext, "getJMSDestination", new Class[0], null);
                return (destination == null) ? "" : destination.toString();
            } catch (Exception e) {
              LoggerManager.warning(JMSMessageListenerContextManager.class,  "Error getting token values from object: " + callee.getClass().getName(), e);
            }
            return null;
        }
    }


    /**
     * Formats the four values as "DIAG_ARG:type=ws&ws_name=S&ws_op=O&target=T&ws_ns=N", with
     * String.valueOf turning null into "null". Example: "Orders", "place", null, "urn:x" gives
     * "DIAG_ARG:type=ws&ws_name=Orders&ws_op=place&target=null&ws_ns=urn:x".
     */
    private static final String formatWebService(Object serviceNameObj, Object operationNameObj, Object targetNameObj, Object namespaceObj)
    {
      String serviceName = String.valueOf(serviceNameObj);
      String operationName = String.valueOf(operationNameObj);
      // Gives the same text String.valueOf(null) would, so a null target prints "null" like any
      // other null field.
      String targetName = (targetNameObj != null) ? String.valueOf(targetNameObj) : "null";
      String namespace = String.valueOf(namespaceObj);
      // Capacity is 48 plus the four value lengths, one more than the 47 fixed characters appended
      // below; for the example above that is 48 + 20 = 68 for a 67-character result, so the buffer
      // never has to grow.
      final StringBuffer ret = new StringBuffer(WS_ARG_BASE_LENGTH + serviceName.length() + operationName.length() + targetName.length() + namespace.length());
      ret.append("DIAG_ARG:");
      ret.append("type").append("=").append("ws");
      ret.append("&");
      ret.append("ws_name").append("=").append(serviceName);
      ret.append("&");
      ret.append("ws_op").append("=").append(operationName);
      ret.append("&");
      ret.append("target").append("=").append(targetName);
      ret.append("&");
      ret.append("ws_ns").append("=").append(namespace);
      return ret.toString();
    }

    /**
     * Registers one manager instance per rule string; these keys are the only argumentProcessing
     * values getArgumentContext accepts. The managers have no fields, so each instance serves
     * every call.
     */
    static
    {
        contextManagersMap = new HashMap();
        contextManagersMap.put("com.bea.netuix.servlets.controls.content.JspContentContext", new BEAControlContextManager());
        contextManagersMap.put("com.bea.netuix.servlets.controls.window.backing.WindowBackingContext", new BEAWindowContextManager());
        contextManagersMap.put("com.sapportals.portal.prt.component.IPortalComponent", new SAPPortletContextManager());
        contextManagersMap.put("com.ibm.wps.datastore.impl.PortletDescriptorImpl", new IBMPortletContextManager());

        contextManagersMap.put("javax.portlet.GenericPortlet", new JSR168PortletContextManager());

        // BEA WL 8.1 implementation
        contextManagersMap.put("webservices.weblogic.webservice.Operation", new BEAWL81OperationContextManager());
        // DefaultOperation gets its own manager, which reads the callee and a binding address
        // instead of the selected argument.
        contextManagersMap.put("webservices.weblogic.webservice.DefaultOperation", new BEAWL81DefaultOperationContextManager());

        // IBM WAS 6.0 implementation
        contextManagersMap.put("com.ibm.ws.webservices.engine.description.OperationDesc", new IBMWAS6OperationContextManager());
        contextManagersMap.put("com.ibm.ws.webservices.engine.client.Connection", new IBMWAS6ConnectionContextManager());

        // IBM WAS 5.1 implementation
        contextManagersMap.put("com.ibm.ws.webservices.engine.MessageContext", new IBMWAS51MessageContextManager());

        // BEA WL 9.0 implementation
        contextManagersMap.put("weblogic.wsee.message.WlMessageContext", new BEAWL90MessageContextManager());
        contextManagersMap.put("weblogic.wsee.ws.WsStubContext", new BEAWL90StubContextManager());

        // SAP implementations
        contextManagersMap.put("com.sap.engine.services.webservices.runtime.RuntimeContextImpl", new SAPNW64RuntimeContextManager());
        contextManagersMap.put("com.sap.engine.services.webservices.jaxrpc.wsdl2java.MimeHttpBinding", new SAPNW64MimeHttpBindingContextManager());

        // JMS
        contextManagersMap.put("javax.jms.MessageListenerContext", new JMSMessageListenerContextManager());

        // No manager method runs during this initializer, so assigning the cache after the
        // registrations still precedes every callMethod.
        portletMethodsCache = new WeakMRUHashMap(100);

        // Sums to 9 + 7 + 1 + 8 + 1 + 6 + 1 + 7 + 1 + 6 + 1 = 48: the 47 fixed characters of
        // formatWebService's output plus one.
        WS_ARG_BASE_LENGTH =
          "DIAG_ARG:".length() +
          "type".length() + "=".length() + "ws".length() +
          "&".length() +
          "ws_name".length() + "=".length() +
          "&".length() +
          "ws_op".length() + "=".length() +
          "&".length() +
          "target".length() + "=".length() +
          "&".length() +
          "ws_ns".length() + "=".length() + 1;
    }

}
