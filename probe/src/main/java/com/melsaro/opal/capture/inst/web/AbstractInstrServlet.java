/*
 * Base class for the HTTP handlers that render instrumentation pages. Each getter looks up its
 * component through the probe's module loader every time it is called, so nothing is cached except
 * the MainModule, which is resolved once when the handler is constructed. getModuleObject writes
 * its own error page when the named object is absent and returns null, so a caller that gets null
 * should stop without writing a response. Subclasses build HTML, using getClassMapHeader and
 * appendClassName for shared pieces, and implement handle.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.inst.ClassInstrumenter;
import com.melsaro.opal.capture.inst.ClassMap;
import com.melsaro.opal.capture.inst.InstrumentationControl;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public abstract class AbstractInstrServlet extends AbstractHttpHandler
{
    /**
     * Resolved when each handler instance is constructed, so the MainModule must already be loaded
     * by then; getClassMapHeader reads it.
     */
    MainModule mainModule = (MainModule)JavaProbe.getModuleLoader().getModule(MainModule.class);
    protected Object getModuleObject(String module, String objectName, HttpResponse response)
        throws IOException
    {
        IModule instModule = JavaProbe.getModuleLoader().getModule(module);
        Object moduleObject = instModule.getObjectByName(objectName);
        if(moduleObject == null)
        {
            // The "not found" page is still sent with status 200, so the browser shows the hint to
            // edit etc/modules.properties instead of an error page.
            AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK,
                "<html><head><title>" + module + "/" + objectName + " not found</title></head><body>" +
                    "<center>The " + module + "/" + objectName + " object could not be found.  Modify " +
                    "etc/modules.properties to include it.</center></body></html>", response);
            // Null tells the caller that a response has already been written.
            return null;
        }
        return moduleObject;
    }
    
    protected ClassInstrumenter getClassInstrumenter()
        throws IOException
    {
        return (ClassInstrumenter)JavaProbe.getModuleLoader().getComponentInstanceOfType(ClassInstrumenter.class);
    }
    
    protected InstrumentationControl getInstrumentationControl()
        throws IOException
    {
        return (InstrumentationControl)JavaProbe.getModuleLoader().getComponentInstanceOfType(InstrumentationControl.class);
    }
    
    protected ILocationMap getLocationMap()
    {
        return (ILocationMap)JavaProbe.getModuleLoader().getComponentInstanceOfType(ILocationMap.class);
    }
    
    protected ClassMap getClassMap(HttpResponse response)
    {
        return (ClassMap)JavaProbe.getModuleLoader().getComponentInstanceOfType(ClassMap.class);
    }
    
    protected String getClassMapHeader()
        throws IOException
    {
        // Empty when the class map is on, so callers can concatenate the result without a check.
        String header = "";
        if(!mainModule.isClassMapOn())
            header = "<b>Displaying old classmap</b>.  This feature requires the classmap to be enabled.  To enable, modify use.class.map in etc/probe.properties.<p>\n";
        return header;
    }
    
    protected void appendClassName(StringBuffer sb, String className)
    {
        // The href is relative, so for example "showClass?name=a.B" resolves against the directory
        // of the current page, and the name is inserted exactly as given.
        sb.append("<a href='");
        sb.append("showClass");
        sb.append("?name=");
        sb.append(className);
        sb.append("'>");
        sb.append(className);
        sb.append("</a>");
    }
    
    public abstract void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
        throws HttpException, IOException;
}
