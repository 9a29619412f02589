package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.HostNameResolver;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.collections.LowmemHashMap;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RegistrarCommunication extends AbstractModuleObject implements Runnable, IRegistrarCommunication, DynamicPropertiesUtil.Listener
{
    private static long launchTime = System.currentTimeMillis();
    private static InfrequentEventScheduler scheduler = InfrequentEventScheduler.createDedicatedInstance("registerInBackground",5);
    
    /**
     * Returns the scheduler used for background registration and keep-alives.
     * @return scheduler instance of this class
     */
    public static InfrequentEventScheduler getScheduler() {
    	return scheduler;
    }
    
    private final IMainModule mainModule;
    private String reregistrationURL = null;
    private String registrationURL = null;
    private final RhttpClient rhttpClient;
    private RemoteRegistrar registrar = null;
    private final IJettyWebServer webServer;
    private final HostNameResolver hostNameResolver;
    private final MediatorAvailability mediatorAvailability;
    private String registerHostName;
    private final String installDir;
    private String proxyParameterName;
    private String[] propertiesToCheck;
    private Map probes = new HashMap();


    public RegistrarCommunication(
            ModuleLoader loader,
            IJettyWebServer webServer,
            HostNameResolver hostNameResolver,
            IMainModule mainModule,
            MediatorAvailability mediatorAvailability)
    {
        this(loader, webServer, hostNameResolver, null, mainModule, mediatorAvailability);
    }
    
    public RegistrarCommunication(
            ModuleLoader loader,
            IJettyWebServer webServer,
            HostNameResolver hostNameResolver,
            RhttpClient rhttpClient,
            IMainModule mainModule,
            MediatorAvailability mediatorAvailability)
    {
        this.mainModule = mainModule;
        this.installDir = loader.getInstallDir().getAbsolutePath();
        this.webServer = webServer;
        this.rhttpClient = rhttpClient;
        this.hostNameResolver = hostNameResolver;
        this.mediatorAvailability = mediatorAvailability;
        this.proxyParameterName = null;
    }

    public void postInitialize(IModule module)
    {
        super.postInitialize(module);
        PropertiesUtil properties = module.getModuleProperties();

        propertiesToCheck = properties.getPropertyList("proxy.warn.properties", new String[0]);

        if (mainModule.enterpriseEnabled()) {
            scheduler.addEvent(this, getSleepTime(properties));
            ((DynamicPropertiesUtil)properties).addListener(this, MediatorManager.getReloadDelay(properties));
        }
    }

    private void ensureRegistrar()
    {
        if (null != registrar) return;
        if (!mainModule.enterpriseEnabled()) return;

        //
        // Resolve the host name lazily on first use.
        //
        if (null == registerHostName)
        {
            String hostName = hostNameResolver.getHostNameAndWait();
            if (null == hostName || hostName.length() == 0)
            {
                LoggerManager.warning(RegistrarCommunication.class, "Unable to resolve local host name.  " +
                                                  "Registering as localhost.");
                hostName = "localhost";
            }
            registerHostName = hostName;
        }

        ModuleLoader loader = getModuleLoader();
        PropertiesUtil properties = getModule().getModuleProperties();

        // REQUIRED:
        this.registrationURL = properties.getProperty("registrar.url");

        String proxyHost = properties.getProperty("proxy.host");

        // Having a null/empty proxy port yields -1, a bad non-trivial port
        // representation.
        int proxyPort = -1;
        String proxyPortProperty = properties.getProperty("proxy.port",null);

        if((proxyPortProperty != null) && (!proxyPortProperty.equals("")))
            proxyPort = properties.getProperty("proxy.port", -1);

        String proxyProtocol = properties.getProperty("proxy.protocol", "http");
        // fall back to http when the protocol is empty
        if (proxyProtocol.equals("")) {
            proxyProtocol = "http";
        }

        String proxyUserId = properties.getProperty("proxy.user", null);
        String proxyPassword = properties.getProperty("proxy.password", null);

        ProxyData proxy = null;

        if ((null != proxyHost) && !proxyHost.trim().equals("")&&
                (-1 != proxyPort)) {
            proxy = new ProxyData(proxyHost, proxyPort,"", proxyProtocol, proxyUserId, proxyPassword);

            StringBuffer proxyValue = new StringBuffer();
            proxyValue.append(proxy.getProtocol()).append("://");
            proxyValue.append(proxy.getObjectHost()).append(":");
            proxyValue.append(proxy.getObjectPort());

            proxyParameterName = proxyValue.toString();

            LoggerManager.info(RegistrarCommunication.class,new StringBuffer("Registrar proxy set to ")
                    .append(proxyProtocol).append("://").append(proxyHost).append(":")
                    .append(proxyPort).toString());
        }

        if (null != registrationURL) {
            registrar = new RemoteRegistrar(loader, proxy, registrationURL, "");
        } else {
            LoggerManager.warning(RegistrarCommunication.class,"Registrar URL not set, not registering");
        }

        if (null != registrar) {
            for (int i=0; i < propertiesToCheck.length; i++){
                String prop = System.getProperty(propertiesToCheck[i]);
                if (prop != null) {
                    String registrarHost = registrar.getObjectHost();

                    InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(this.getClass()),
                                                         "register success",
                                                         "register failure",
                                                         Long.MAX_VALUE).warning(new StringBuffer("Configured proxy settings might cause the probe to fail to register with the registrar. ")
                                                                                .append("Use the following command line option: -Dhttp.nonProxyHosts=")
                                                                                .append(registrarHost).toString());
                    break;
                }
            }
        }
    }

    
    public void registerProbe(ProbeId probeId, RegistrationData data) {
        if (!mainModule.enterpriseEnabled()) return;

        Registration registration = null;
        synchronized(probes) {
            registration = (Registration)probes.get(probeId.id);
            if (null == registration) {
                registration = new Registration(probeId, data);
                probes.put(probeId.id, registration);
            }
        }
    }


    public void unregisterProbe(String probeId) {
        Registration registration = null;
        synchronized(probes) {
            registration = (Registration)probes.remove(probeId);
        }
        if (null != registration) {
            unregister(registration);
        }
    }
    
    public RemoteRegistrar getRemoteRegistrar() {
        return registrar;
    }
    
    //
    // Mediator Status Support
    //

    public void setMediatorLinkStatus(HostPort mediator, short status) {
        Registration registration = null;
        synchronized (probes) {
            registration = (Registration) probes.get(mediator.probe.id);
        }
        if (null != registration) {
            synchronized (registration.mediatorLinks) {
                registration.mediatorLinks.put(mediator.key, new Short(status));
                registration.mediatorStatusChanged = true;
            }
        }
    }

    public void initMediatorLinkStatus(HostPort mediator) {
        Registration registration = null;
        synchronized (probes) {
            registration = (Registration) probes.get(mediator.probe.id);
        }
        if (null != registration) {
            synchronized (registration.mediatorLinks) {
                // Only set the link status to available if it has not been set at all.
                Short status = (Short) registration.mediatorLinks.get(mediator.key);
                if (status == null || status.shortValue() == 0) {
                    registration.mediatorLinks.put(mediator.key, new Short((short) 1));
                    registration.mediatorStatusChanged = true;
                }
            }
        }
    }

    public void removeMediatorLinkStatus(HostPort mediator) {
        Registration registration = null;
        synchronized (probes) {
            registration = (Registration) probes.get(mediator.probe.id);
        }
        if (null != registration) {
            synchronized (registration.mediatorLinks) {
                registration.mediatorLinks.remove(mediator.key);
                registration.mediatorStatusChanged = true;
            }
        }
    }
    
    public short getMediatorLinkStatus(HostPort mediator) {
        Registration registration = null;
        synchronized (probes) {
            registration = (Registration) probes.get(mediator.probe.id);
        }
        if (null != registration) {
            synchronized (registration.mediatorLinks) {
                Short status = (Short)registration.mediatorLinks.get(mediator.key);
                return (status != null) ? status.shortValue() : (short) 0;
            }
        }
        return -1;
    }
    
    public void clearAllMediatorLinks() {
        synchronized (probes) {
            Iterator i = probes.values().iterator();
            while (i.hasNext()) {
                Registration registration = (Registration) i.next();
                synchronized (registration.mediatorLinks) {
                    registration.mediatorLinks.clear();
                    registration.mediatorStatusChanged = true;
                }
            }
        }
    }

    public void clearAllMediatorLinks(ProbeId probeId) {
        Registration registration = null;
        synchronized (probes) {
            registration = (Registration) probes.get(probeId.id);
        }
        if (null != registration) {
            synchronized (registration.mediatorLinks) {
                registration.mediatorLinks.clear();
                registration.mediatorStatusChanged = true;
            } 
        }
    }
    
    // ======= KEEP ALIVE HANDLING =======
    private int getSleepTime(PropertiesUtil properties) {
        // registrar.keepalive.time is formatted in milliseconds.  Convert to seconds.
        int keepaliveSeconds = (int)(properties.getTimeDurationProperty("registrar.keepalive.time", 15000L)/1000);
        
        if (keepaliveSeconds < 0 || keepaliveSeconds > 3600) {
            LoggerManager.warning(RegistrarCommunication.class, 
                                  "ignoring out-of-range registrar.keepalive.time of " + keepaliveSeconds);
            keepaliveSeconds = 15;
        }

        return keepaliveSeconds;
    }

    void setRegistrarUrl(String registrarUrl, PropertiesUtil properties) {
        if (!mainModule.enterpriseEnabled()) return;
      
        if (registrarUrl == null) {
            LoggerManager.warning(RegistrarCommunication.class,"Registrar URL not set, not updating registrar url");
            return;
        }

        synchronized(this) {
            if (null != reregistrationURL) {
                LoggerManager.warning(RegistrarCommunication.class,
                                      "Canceling re-registration to " + reregistrationURL +
                                      ", now will re-register to: " + registrarUrl);
            }
            reregistrationURL = registrarUrl;
        }
        
        int sleepTime = getSleepTime(properties);

        scheduler.addEvent(this, sleepTime);
    }
    
    public void propertiesScanned(DynamicPropertiesUtil props) { }
    
    public void propertiesChanged(DynamicPropertiesUtil props) {
        getModuleLoader().waitUntilInitialized();
      
        try
        {
            String newRegistrarUrl = props.getProperty("registrar.url");
    
            if (!(newRegistrarUrl.equalsIgnoreCase(registrationURL))) {
                registrationURL = newRegistrarUrl;
                setRegistrarUrl(registrationURL, props);
                if (rhttpClient != null) {
                    rhttpClient.disconnect();
                    synchronized (probes) {
                        Iterator i = probes.values().iterator();
                        while (i.hasNext()) {
                            Registration registration = (Registration) i.next();
                            rhttpClient.connect(props, registration.probeId.getOID(), registrar, webServer.getInSecurePort());
                        }
                    }
                }
            }            
        }
        catch (RuntimeException e)
        {
            LoggerManager.severe(RegistrarCommunication.class,"Problem reading configuration file",e);
        }
    }

    public void run() 
    {
        // wait webserver startup up to 15 seconds, then check.
        webServer.waitUntilInitialized(15000);
        if (!webServer.isStarted()) return;
        
        ensureRegistrar();
        if (null == registrar) return;
          
        boolean unRegistrationRequired = false;
        String newURL = null;

        synchronized(this) {
            if (null != reregistrationURL) {
                unRegistrationRequired = true;
                newURL = reregistrationURL;
                reregistrationURL = null;
            }
        }
        
        if (unRegistrationRequired) {
            unregisterAll();
            
            // Set the new URL.
            synchronized(registrar) {
                registrar.setHostAndPortFromURL(newURL);
            }
        }
        
        Registration [] registrations = null;
        
        synchronized(probes) {
            registrations = (Registration[])probes.values().toArray(new Registration[0]);
        }
        
        for (int i = 0; i < registrations.length; i++) {
            keepAlive(registrations[i]);
        }
    }
    
    
    private void unregisterAll() {
        Registration [] registrations = null;
        
        synchronized(probes) {
            registrations = (Registration[])probes.values().toArray(new Registration[0]);
        }
        
        for (int i = 0; i < registrations.length; i++) {
            unregister(registrations[i]);
        }        
    }
    
    
    private void unregister (Registration registration) {
        if (registration.successfullyRegistered) {
            try {
                registrar.unregister(registration.probeId.getOID(), "probe");
            } catch (Throwable t) {
                LoggerManager.warning(getClass(), 
                                      "error unregistering with " + registrar, t);
            } finally {
                registration.successfullyRegistered = false;
            }
        }
    }
    
    
    private void register(Registration registration) {
        try {
            if (null == registration.probeId.getOID()) {
                registration.setOID(webServer.getPort());
                if (rhttpClient != null) {
                    rhttpClient.connect(getModule().getModuleProperties(), registration.probeId.getOID(), registrar, webServer.getInSecurePort());
                }
            }
        
            registrar.register(registration.pri);

            registration.pri.setFlags(registration.pri.getFlags() | 1);
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(this.getClass()),
                                                 "register success",
                                                 "register failure", 
                                                 Long.MAX_VALUE).info(new StringBuffer("registrar.register: success - ").append(registrar).toString());
            
            LoggerManager.debug(RegistrarCommunication.class, registration.pri);
            
            synchronized(this) {
                registration.successfullyRegistered = true;
            }
        }
        catch (Exception re) {
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(this.getClass()),
                                                 "register failure",
                                                 "register succss", 
                                                 Long.MAX_VALUE).warning(new StringBuffer("registrar.register: ").append(registrar).toString(), re);
        }
    }
    
    
    private void keepAlive(Registration registration) {
        if(!registration.successfullyRegistered) {
            register(registration);
        }

        try
        {
            // Refresh error and warning information so it is current.
            registration.kai.refreshErrors();
            registration.kai.refreshWarnings();

            // Set the time of the next keep alive
            long lastKeepAliveMillis = registration.kai.getTimestamp();
            registration.kai.setTimestamp(System.currentTimeMillis());
                
            // Discover the number of seconds since last call
            int secondsSinceLastKeepAlive =
                (int) (registration.kai.getTimestamp() - lastKeepAliveMillis) / 1000;
                
            if(secondsSinceLastKeepAlive <  1) {
                // skip this keepalive cycle
                return;
            }
                
            // Clear previous general strings so it's not just appending the same thing over and over.
            registration.kai.clearGenericStringAttributes();

            // Call keepAlive refresh implementation, which takes the seconds since the last keep alive as a param.
            registration.registrationData.updateKeepAlive(
                    registration.probeId, registration.kai, secondsSinceLastKeepAlive);
            

            Map unavailable = mediatorAvailability.getUnavailableMediators(); 
            if(null != unavailable && unavailable.size() > 0) {
                Iterator  mediatorIterator =  unavailable.entrySet().iterator();
                int index = 0;
                while(mediatorIterator.hasNext()) {
                    Map.Entry  entry = (Map.Entry)mediatorIterator.next();
                    String mediatorName = (String)entry.getKey();
                    String mediatorHostAndPort = (String)entry.getValue();
                    String errorString = "Unable to contact server "+mediatorName+" at "
                        +mediatorHostAndPort;
                    registration.kai.addGenericStringAttribute("Server unreachable-"+index,errorString);
                    index++;
                }
            }
            
            synchronized (registration.mediatorLinks) {
                if (registration.mediatorStatusChanged) {
                    if (registration.kai instanceof ProbeKeepAliveInfo) {
                        ProbeKeepAliveInfo pkai = (ProbeKeepAliveInfo) registration.kai;
                        
                        // Clean up old mediator statuses
                        pkai.clearMediatorStatuses();
                        
                        // Update with all current mediator statuses.
                        for (Iterator i = registration.mediatorLinks.entrySet().iterator(); i.hasNext();) {
                            Map.Entry me = (Map.Entry)i.next();
                            pkai.addMediatorAndStatus((String)me.getKey(), (Short)me.getValue());
                        }
                        
                        registration.mediatorStatusChanged = false;
                    }
                }
            }
            
            // Perform the keepAlive on the commander
            String response = registrar.keepAlive(registration.kai);
            
            if (response.equals("register")) {
                synchronized(this) {
                    registration.successfullyRegistered = false;
                }
                LoggerManager.debug(getClass(), "Registrar requested re-registration.");
            }

            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(this.getClass()),
                                                 "keepAlive success",
                                                 "keepAlive failure",
                                                 Long.MAX_VALUE).debug("registrar.keepAlive: success.");
        }
        catch(Exception e)
        {
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(this.getClass()),
                                                 "keepAlive success",
                                                 "keepAlive failure",
                                                 Long.MAX_VALUE).warning(new StringBuffer("Probe ")
                                                                 .append("unable to communicate with Commander/Registrar.  ")
                                                                 .append("Check that the Commander process is running and available from this machine.  ")
                                                                 .append("[registrar.keepalive: ").append(registrar).append("]").toString(), e);
        }            
    }

    private class Registration {
        private final ProbeId probeId;
        private boolean successfullyRegistered = false;
        private final RegistrationData registrationData;
        private RegistrationInfo pri;
        private KeepAliveInfo kai;
        private final LowmemHashMap mediatorLinks = new LowmemHashMap();
        private boolean mediatorStatusChanged = true; // Default to true, to have mediator links set the first time.
        

        public Registration(ProbeId probeId, RegistrationData registrationData) {
            this.probeId = probeId;
            this.registrationData = registrationData;
        }
        
        
        public void setOID(int port) {
            probeId.setOID(probeId.id + ":" + port);
            String kaiOID = probeId.getOID() + "::" + "probe";

            this.kai = registrationData.createKeepAliveInfo(kaiOID);
            this.pri = registrationData.createRegistrationInfo(probeId, registerHostName,
                                                               webServer.getProtocol(), port);
            
            if(null != proxyParameterName) {
                pri.addGenericStringAttribute("Proxy",proxyParameterName);
            }
            
            try {
                String ipAddress = InetAddress.getLocalHost().getHostAddress();
                if (ipAddress != null && ipAddress.length() > 0) {
                    pri.addGenericStringAttribute("IP Address", ipAddress);
                }
            } catch(UnknownHostException uhe) {
                // log in the general strings
                pri.addGenericStringAttribute("IP Address","UnknownHostException");
            }
            
            pri.setInstallDir(installDir);
            
            StringBuffer sb = new StringBuffer(300);
            
            sb.setLength(0);
            sb.append(System.getProperty("os.arch", ""));
            sb.append(' ');
            sb.append(System.getProperty("os.name", ""));
            sb.append(' ');
            sb.append(System.getProperty("os.version", ""));
            sb.append(' ');
            sb.append(System.getProperty("sun.os.patch.level", ""));
            sb.append(" (");
            sb.append(System.getProperty("user.language", ""));
            sb.append(' ');
            sb.append(System.getProperty("file.encoding", ""));
            sb.append(')');
            
            pri.setSystemDescription(sb.toString());
            
            // also indicate the time since the probe was launched/started
            pri.setUptime(launchTime);
            String version = Version.getVersion();
            if (version != null && !version.equals("")) {
                pri.setComponentVersion(version);
            }
            
            // Add probe protocol version number in the general attributes
            pri.addGenericNumericAttribute("ProbeProtocolVersion", new Long(5L)); 
        }
    }
}
