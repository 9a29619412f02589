package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.IApplicationMetricCollector;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.diagnostics.common.metrics.UnsupportedServerException;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.JavaProbe;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Represents collector class, name and properties
 *
 *
 */
public class CollectorControl  {

	private static final char METRIC_SEPARATOR = '/';

    private static final int waitInterval = 60000;

    final String name;

	MetricConfig[] metrics = null;

	PropertiesUtil properties;

    int samplingRate;

	IApplicationMetricCollector collector;

	String collectorClassName;

    boolean useModuleClassLoader;

    boolean requiresPeriodicRefresh = true;

    boolean initialized;

    private long previousInitAttemptTime = 0;

	public String toString() {
		return new StringBuffer().append(name).append(", initialized: ").append(initialized).
				append(" [").append(collector).append("]").toString();
	}

	static String getCollectorName(String key){
		int i = key.indexOf(METRIC_SEPARATOR);
		if (i < 0)
			i = key.indexOf('.');
		if ((i < 0) || ((i+1)>=key.length()))
			return null;
		return key.substring(0,i);
	}

	static String stripNameFromKey(String key){
		int i = key.indexOf(METRIC_SEPARATOR);
		if (i >= 0){
			if ((i+1) < key.length())  // "somename/"
				return key.substring(i);
			return null;
		}

		i = key.indexOf('.');
		if ((i < 0) || ((i+1)>=key.length()))
			return null;
		return key.substring(i+1);
	}

	private void discoverImplementationName(String name, String propertyClassName)
      throws CollectorCreationException {
        this.useModuleClassLoader = false;
        this.requiresPeriodicRefresh=true;
		/*
		  polymorphism in config file: if class name is explicitly
          identified in the config file, then use that one
		 */
		if ( propertyClassName != null )
			collectorClassName = propertyClassName;
        else {
            if ( name.equalsIgnoreCase(BasicJVMCollector.CONFIG_NAME) ){
                collectorClassName = BasicJVMCollector.class.getName();
                this.useModuleClassLoader = true;
                this.requiresPeriodicRefresh=false;
			} else if ( name.equalsIgnoreCase(SystemCollectorFacade.CONFIG_NAME) ){
				collectorClassName = SystemCollectorFacade.class.getName();
                this.useModuleClassLoader = true;
                this.requiresPeriodicRefresh=false;
            } else
				throw new CollectorCreationException(
					new StringBuffer("Unknown metric collector alias ")
                        .append(name).toString());
        }
	}

    /**
     * Reconfigure the config if its configuration changes.
     * Preserve the Metric lists if the same collector implementation name (class) remained.
     *
     * @param props
     * @param defaultSamplingRate
     */
	public void configChanged(PropertiesUtil props, int defaultSamplingRate,
            MetricCacheList onlineCaches, Logger logger)
      throws CollectorCreationException, InitializationException {
		this.properties = props;
		discoverImplementationName(name, props.getProperty("class.name"));
		this.samplingRate = (int)props.getTimeDurationProperty(
			"sampling.rate", defaultSamplingRate);
        this.useModuleClassLoader = props.getProperty(
			"use.moduleloader",useModuleClassLoader);

        // scan metrics
        ArrayList newMetrics = new ArrayList();
		String key, metric;
		for (Enumeration e=props.propertyNames(); e.hasMoreElements(); ){
			key = (String)e.nextElement();
			if ( key.charAt(0) == METRIC_SEPARATOR ) {
				metric = key.substring(1); // chop off that leading slash
				newMetrics.add(new MetricConfig(metric, props.getProperty(key)));
			}
		}

        /*
           Do we have Metrics objects and records? Get a list of Metric Names
           to collect and check to see if we are still collecting the old ones...
           if not, then remove old ones.
         */
        if ( this.metrics != null ) {
            for ( int i=0; i<this.metrics.length; i++ ){
                if ( metrics[i].records != null && !newMetrics.contains( this.metrics[i] ) ){
                    /*
                      new list does not contain this one, while old one did.
                      and we also have records associated
                     */
                    onlineCaches.removeMetricRecords( metrics[i].records );
                }
            }
        }

        // store new ordering
        this.metrics = (MetricConfig[])newMetrics.
                toArray( new MetricConfig[newMetrics.size()] );
        // if we have a collector, be sure that we cancel it..
        // e.g. if we now have a different collector impl
        if ( this.collector != null ){
            /*
              does the old collector class name match the now current collector class name?
             */
            if ( this.collector.getClass().getName().equals( this.collectorClassName ) ){
                String[] newMetricsToAdd = this.getMetricNames();
                // 1. collector instance found. 2. it is the same instance. tell it about new metrics...
                String[] actualMetrics = this.collector.configChanged( this.properties, newMetricsToAdd );
                if ( actualMetrics != null ) {
                    // okay... alright... we have actually modified metric config inside the collector...
                    metricConfigChanged( logger, actualMetrics, onlineCaches );
                } else {
                    // the collector rejected the new config, discard it
                    this.collector.shutdown();
                    this.initialized = false;
                    this.collector = null;
                }
                
            } else {
                /*
                  we have some collector configured, but now found a
                  different collector impl to configure. cancel the old one...
                 */
                this.collector.shutdown();
                this.initialized = false;
                this.collector = null;
            }
        }
	}

    /**
     * Return a list of Metrics to collect
     */
    public String[] getMetricNames() {
        String[] ret = new String[ this.metrics.length ];
        for ( int i=0; i<ret.length; i++ ) {
            ret[i] = this.metrics[i].name;
        }
        return ret;
    }

    public boolean requiresClassLoaders(){
        if ( this.collector instanceof SystemCollectorFacade ||
             this.collector instanceof AbstractJVMCollector ) {
          return false;
        } else return true;
    }
	
	/**
	 * Initialize a collector if it hasn't been done or
	 * if initialization was not successful the last time.
	 * Note that the collector is instantiated only.
	 *
	 * @param logger
	 * @param onlineCaches
	 * @param cls
	 */
	boolean initialize(Logger logger, final MetricCacheList onlineCaches, ClassLoader[] cls){
		if ( this.initialized ) return true;

		if ( this.collector == null ){
			
			if ( this.useModuleClassLoader )
				this.collector = instantiateCollector(
					logger, this.getClass().getClassLoader());
			else {
				int i = 0;
				while(this.collector == null && i < cls.length) {
					if (cls[i] != null) {
						this.collector = instantiateCollector(logger, cls[i]);
					}
					i += 1;
				}
			}
			if (this.collector == null)
				return true;
		}

		if ((System.currentTimeMillis() - this.previousInitAttemptTime ) < waitInterval)
			return true;

		try {
            if ( Debug.enabled( Debug.LOG_METRICS ) ) {
                Debug.LOG.println( new StringBuffer( "Calling initialize() on " ).
                        append( this.collector ).toString() );
                Debug.LOG.flush();
            }
            String[] metricNames = getMetricNames();
            this.previousInitAttemptTime = System.currentTimeMillis();
            String[] actualMetrics = this.collector.initialize(
                    this.properties, metricNames );

            if ( Debug.enabled( Debug.LOG_METRICS ) ) {
                Debug.LOG.println( new StringBuffer( " - initialization successful ? ").append( this.initialized ).toString() );
                Debug.LOG.flush();
            }
            /*
              return value of array constitutes initialization success...
              if null array is returned, further init efforts will be made
             */
            if ( actualMetrics != null ) {
                metricConfigChanged( logger, actualMetrics, onlineCaches );
                this.initialized = true;
			}
			return true;
        } catch( UnsupportedServerException use ) {
			// can be for every unsupported collector (at startup time)
            logger.debug("Error initializing "+collector, use);
		} catch(InitializationException cie)  {
			logger.warning("Error initializing "+collector, cie);
		} catch (AccessControlException ace) {
			logAccessControlException(logger, ace);
        } catch ( Throwable t ){
			logger.severe("Error initializing " + this.collector, t);
        }
		return false;
	}

	private IApplicationMetricCollector instantiateCollector(
		Logger logger, ClassLoader loader){

		// for debugging
		if ( Debug.enabled( Debug.LOG_METRICS ) ) {
			Debug.LOG.println(new StringBuffer(" - Instantiating ").
				append(name).append(" from: ").append(loader).toString());
			Debug.LOG.flush();
		}

		IApplicationMetricCollector instantiated = null;
		try {
			/*
			  determine whether the class which our Collector
			  DEPENDS ON is present or not... if not, then wait a while
			*/
			String testClassName = properties.getProperty( "depends.on.class", null );
			if ( testClassName != null ) {
				if ( Debug.enabled( Debug.LOG_METRICS ) )
					Debug.LOG.println( new StringBuffer( " --- Trying to load DEPENDED-upon class " ).
										append( testClassName ).append( " from: " ).
											append( loader ).toString() );
				Class.forName( testClassName, false, loader );
			}

			updateClassLoader(logger, loader);

			// not present yet, then the following load will fail with a CNFE
			Class c = Class.forName(collectorClassName, true, loader);
			// if we come this far, then static datamembers in that class will have been initialized
			instantiated = (IApplicationMetricCollector)c.newInstance();
        }  catch(ClassNotFoundException cnfe) {
        } catch(NoClassDefFoundError ncdfe) {
        } catch(IllegalAccessException iae) {
			logger.warning("Failed to instantiate collector class: "+
				collectorClassName, iae);
		} catch(InstantiationException ie)  {
			logger.warning("Failed to instantiate collector class: " +
				collectorClassName, ie);
		} catch(ClassCastException cce)  {
			logger.warning("Invalid class, not IApplicationMetricCollector implementation: "+
				collectorClassName);
        }
		return instantiated;
	}

	/**
	 * Add this collector's class path to the given class loader if
     * a "class.path" property is configured
	 * @param loader
	 * @param logger
	 */
	private void updateClassLoader(Logger logger, ClassLoader loader){
        File toAdd = getCollectorClassPath();
        if ( toAdd == null )
            return;
        if (loader instanceof URLClassLoader) {
            updateURLClassLoader(logger,(URLClassLoader)loader, toAdd);
        } else {
            Class loaderSuperclass = loader.getClass().getSuperclass();
            if (loaderSuperclass != null
            && "com.sap.engine.frame.core.load.ResourceLoader".equals(loaderSuperclass.getName()))
                updateSAPComponentClassLoader(logger,loader, toAdd);
        }
	}

    /**
     * @return null if no class path is configured
     */
    private File getCollectorClassPath() {
        String path = this.properties.getProperty( "class.path" ,
                null);
        if (path == null) {
            return null;
        }

        File collectorClassPath = new File( path );
        if ( !collectorClassPath.exists() ) {
            return new File( JavaProbe.getInstallDir(), new StringBuffer("lib/").append(path).toString() );
        }
        return collectorClassPath;
    }
    /**
    * @return null if no class path is configured, or exception occured
    */
    private String getCollectorClassPathAsURL() {
        URL url = null;
        File cp = getCollectorClassPath();
        if (cp != null) {
            try {
                url = cp.toURL();
            } catch (MalformedURLException e) {
                // ignore
            }
        }
        return url == null ? null : url.toExternalForm();
    }
    /**
     * <p>Add File to the given URL class loader
     * @param logger 
     * @param loader URL class loader to add to
     * @param toAdd path of the collector class
     */
    private void updateURLClassLoader(Logger logger, URLClassLoader loader, File toAdd) {
        try {
            URL urlToAdd = toAdd.toURL();
            URL[] urls = loader.getURLs();
            boolean exists = false;
            for (int i=urls==null?-1:urls.length-1; i>=0; i-- ){
                if (urls[i].equals(urlToAdd)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Method m =
                        URLClassLoader.class.getDeclaredMethod( "addURL",
                                        new Class[] { URL.class } );
                m.setAccessible( true ); // in case SecurityManager is turned on
                m.invoke( loader, new Object[] { urlToAdd }  );
            }
        } catch ( Throwable t ){
            logger.severe( "Unable to add URLs", t );
        }

    }
    /**
     * <p>Add JAR to the given SAP Component Class Loader
     * @param logger
     * @param loader SAP Component Class Loader to add to
     * @param toAdd path of the collector class
     */
    private void updateSAPComponentClassLoader(Logger logger, ClassLoader loader, File toAdd) {
        // addResource
        try {
            String pathToAdd = toAdd.getAbsolutePath();
            Class resourceLoaderClass = loader.getClass().getSuperclass();
            Method getResourceNamesMethod = resourceLoaderClass.getDeclaredMethod("getResourceNames",new Class[0]);
            String[] resourceNames = (String[])getResourceNamesMethod.invoke(loader, new Object[0]);
            boolean exists = false;
            for (int i=resourceNames==null?-1:resourceNames.length-1; i>=0; i-- ){
                if (resourceNames[i].equals(pathToAdd)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Method loadClassMethod =
                        resourceLoaderClass.getDeclaredMethod( "loadClass",
                                        new Class[] { String.class, Boolean.TYPE } );
                loadClassMethod.setAccessible( true );
                String jarResourceClassName = "com.sap.engine.frame.core.load.res.JarResource";
                Class jarResourceClass = (Class)loadClassMethod.invoke(loader, new Object[] {jarResourceClassName, Boolean.TRUE } );
                Object jarResource = jarResourceClass.getConstructor(new Class[] { String.class}).
                			newInstance(new Object[] { pathToAdd });
                String resourceClassName = "com.sap.engine.frame.core.load.res.Resource";
                Class resourceClass = (Class)loadClassMethod.invoke(loader, new Object[] {resourceClassName, Boolean.TRUE } );
                Method addResourceMethod = resourceLoaderClass.getDeclaredMethod("addResource", new Class[] { resourceClass });
                addResourceMethod.setAccessible( true );
                addResourceMethod.invoke(loader,new Object[] { jarResource });
            }
        } catch (Throwable t) {
            logger.severe( "Unable to add JarResource", t );
        }
        

    }

    private void logAccessControlException(Logger logger, AccessControlException exception){
		String url = getCollectorClassPathAsURL();
		String codebase = (url == null) ? "" : new StringBuffer("codeBase").append(" \"").append(url).append("\"").toString();

		String policy = System.getProperty("java.security.policy");
		policy = (policy == null) ? "(please consult vendor's documentation for this file's location):" : "("+policy+"):";

		String msg = "Error initializing " + this.collector + ". Caused by: " + exception;
		logger.severe(msg);

		// This log message should only be printed once
		String help = "\n##### Insufficient Java security permissions to perform metric collection. To resolve the problem \n";
		help += "##### either disable Java security in your application server, or add the following permission to \n";
		help += "##### the server policy file "+policy+" \n";
		help += "#####   grant "+codebase+" { \n";
		help += "#####     permission java.security.AllPermission; \n";
		help += "#####   };";

		Logger infrequentLogger = com.melsaro.diagnostics.common.util.InfrequentLogger.getInfrequentLogger(
			logger, help, null, Long.MAX_VALUE);

		infrequentLogger.severe(help);
	}

    /**
     * Map the metrics reported by the collector to the metrics configured
     */
    private void metricConfigChanged( Logger logger, String[] actual, MetricCacheList onlineCaches )
            throws InitializationException {
        MetricConfig[] origMetrics = (MetricConfig[])this.metrics.clone();
        MetricConfig[] configuredMetrics = this.metrics;
        this.metrics = new MetricConfig[ actual.length ];
        for ( int a=0; a < actual.length; a++ ){
            for ( int i=0; i < origMetrics.length; i++ ){
                if ( origMetrics[i] == null ) continue;
                if ( actual[a].equalsIgnoreCase( origMetrics[i].name ) ){
                    this.metrics[a] = origMetrics[i];
                    origMetrics[i] = null;
                    logMetricCollectionStatus( logger, this.metrics[a].name, true );
                    break;
                }
            }
            if ( this.metrics[a] == null ){
                this.metrics = configuredMetrics;
                throw new InitializationException( new StringBuffer().append( this.name ).
                        append( ": Metric to be captured " ).
                            append( "which was NOT configured! " ).append( actual[a] ).toString() );
            }
        }

        // all those metric listed which remain are metrics which are configured but NOT returned by the metric collector just initialized...
        for ( int i=0; i<origMetrics.length; i++ ){
            if ( origMetrics[i] != null )
                logMetricCollectionStatus( logger, origMetrics[i].name, false );
        }

        // check records
        try{
            for (int i=0; i<this.metrics.length; i++ ){
                MetricConfig metric = this.metrics[i];
                IRecord[] records = onlineCaches.createMetricRecords(metric.name, this.name, metric.description);
                metric.records = new IRecord[records.length];
                for (int j = 0; j < records.length; j++) {
                    metric.records[j] = metric.isRate
                            ? SampleToRateProxy.createProxy(records[j], metric.rateMultiplier)
                            : records[j];
                }
            }
        } catch ( MetricData.InvalidDescriptionException mdide ){
            // metric descriptions are invalid, remove them all...
            // no point in having them when not displaying them...
            for (int i=0; i<this.metrics.length; i++ ){
                onlineCaches.removeMetricRecords( this.metrics[i].records );
            }
            throw new InitializationException( new StringBuffer( "Unable to initialize " ).
                    append( this.name ).append( " collector: " ).
                    append( mdide.getMessage() ).toString() );
        }
    }

    private void logMetricCollectionStatus( Logger logger, String metricName, boolean isCollectable ){
        // Log an informative message about successfully capturing the metric
        // ..or not... as the case maybe...
        String msgSuccess = new StringBuffer().append( this.name ).
                append( " ready to collect metric " ).append( metricName ).toString();
        String msgFailure = new StringBuffer().append( this.name ).
                append( " unable to find metric " ).append( metricName ).toString();

        Logger infrequentLogger;
        if ( isCollectable ){
            infrequentLogger = InfrequentLogger.getInfrequentLogger( logger, msgSuccess, msgFailure,
                Integer.MAX_VALUE );
            infrequentLogger.info( msgSuccess );
        } else {
            infrequentLogger = InfrequentLogger.getInfrequentLogger( logger, msgFailure, msgSuccess,
                Integer.MAX_VALUE );
            infrequentLogger.info( msgFailure );
        }
    }

	/**
	 * @param name         collector name as configured via config
	 * @param properties   metric collector properties
	 * @param defaultSamplingRate
     * @throws CollectorCreationException
	 */
	public CollectorControl(String name, PropertiesUtil properties,
            MetricCacheList onlineCaches, Logger logger, int defaultSamplingRate )
			throws CollectorCreationException, InitializationException {
		this.name = name;
		this.properties = properties; // will be updated by config change later
        configChanged(properties, defaultSamplingRate, onlineCaches, logger);
	}




	/**
	 * inner class for convenience
	 */
	class MetricConfig {
		public final String name;
		public final String description;
		public final boolean isRate;
		public final double rateMultiplier;
		public IRecord[] records;
		
		public final boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof MetricConfig)) return false;
			MetricConfig otherMetricConfig = (MetricConfig)other;
			return (name == otherMetricConfig.name || (name != null && name.equals(otherMetricConfig.name)));
		}

		public final int hashCode() {
			return (name != null) ? name.hashCode() : 0;
		}
		
		public String toString(){
			return new StringBuffer().append(CollectorControl.this.name).append(METRIC_SEPARATOR).
				append(this.name).append(" [").append(this.description).append("]").toString();
        }
			
		public MetricConfig(String name, String description){
			this.name = name;
			if (description.startsWith("RATE(") && description.endsWith(")")) {
				this.isRate=true;
				this.rateMultiplier = 1;
				this.description = description.substring(5, description.length() - 1);
			} else if (description.startsWith("RATE[") && description.endsWith(")") && (description.indexOf("](") > -1)) {
				this.isRate=true;
				this.rateMultiplier = Double.valueOf(description.substring(5, description.indexOf("](")));
				this.description = description.substring(description.indexOf("](") + 2, description.length() - 1);
			} else {
				this.isRate=false;
				this.rateMultiplier = 0;
				this.description = description;
			}
		}
	  }
}
