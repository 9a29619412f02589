package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.CommandDownloader;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ReverseClient;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RhttpClient implements ReverseClient {
    
    private final ArrayList downloaders = new ArrayList();

    
    public List getDownloaders() {
        synchronized (downloaders) {
            return new ArrayList(downloaders);
        }
    }    
    
    
    public void connect(PropertiesUtil props, 
                        String oid, 
                        RemoteHttpComponent server, 
                        int localPort)
    {
        try {
            int numPickups = props.getProperty("rhttp.number.pickup.threads", 1);
            long errorSleepTime = props.getTimeDurationProperty("rhttp.errorSleep", 15000L);
            int readTimeout = (int) Math.min(600000L, props.getTimeDurationProperty("rhttp.readTimeout", 70000L));
            boolean gzipReplies = props.getProperty("rhttp.gzip.replies", true);
            URL localUrl = new URL("http://127.0.0.1:" + localPort);
            
            Loggers.WEBSERVER.info("Starting " + numPickups + " command downloaders " +
                                   "to commanding server at " + server + "...");
            
            synchronized (downloaders) {
                for (int i = 0; i < numPickups; i++) {
                    CommandDownloader oneDownloader = 
                        new CommandDownloader (i, oid, errorSleepTime, readTimeout, server, localUrl, gzipReplies);
                    
                    oneDownloader.start("Registered " + oid + " #" + i + " at " + server + " for " + localUrl);
                    
                    downloaders.add(oneDownloader);
                }
            }
        } catch (Exception e) {
            Loggers.WEBSERVER.severe("Unable to initialize " + RhttpClient.class + ": " + e, e);
        }
   }

    public void disconnect() {
        synchronized (downloaders) {
            for (Iterator itr = downloaders.iterator(); itr.hasNext(); ) {
                CommandDownloader oneDownloader = (CommandDownloader) itr.next();
                try {
                    oneDownloader.stop(false);
                } catch (InterruptedException ie) {
                    // Disregard: the downloaders are being discarded anyway.
                }
            }
            downloaders.clear();
        }
    }
}
