/*
 * Serves a web module that renders monitor metrics as HTML pages and as an XML document.
 * getHandlers registers one shared MonitorHandler under four paths. For each request the handler
 * reads the language, loads a matching resource manager, picks a handle method by exact path, and
 * sends the returned string as HTML or XML. The request is marked handled only when that string is
 * non-null. The pages walk the IMonitor's providers and each provider's metrics through callback
 * procedures that append to a single StringBuffer, and every metric value is formatted by the nf
 * field.
 */
package com.melsaro.diagnostics.common.modules.monitoring.facade;

import com.melsaro.diagnostics.common.modules.monitoring.IMetricProcedure;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IProviderProcedure;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class MonitorFacade extends AbstractWebServerModule {
    
    /**
     * These paths are keys in getHandlers, are compared with equals in MonitorHandler.handle, and
     * are appended to links after "../" plus the component name, so VIEW_ALL_METRICS_PATH yields
     * the link "../monitor/viewAllMetrics".
     */
    private static final String ROOT_PATH = "/";
    private static final String VIEW_ALL_METRICS_PATH = "/viewAllMetrics";
    private static final String VIEW_METRICS_XML_PATH = "/metrics";
    private static final String VIEW_METRICS_IE_PATH  = "/monitor.htm";
    private static final String VIEW_METRICS_BY_PROVIDER_PATH  = "/viewMetricsByProvider";

    /**
     * The same name is the link prefix used by handleRoot and by the form action in
     * handleViewMetricsByProvider, so changing it changes those URLs.
     */
    public String getComponentName() {
        return "monitor";
    }

    /**
     * Looks up the description in the bundle keyed by ResourceManagerKey for the given language.
     */
    public String getComponentDescription(final String language) {
        final IResourceManager resourceManager =
                ResourceManager.getResourceManager(
                    ResourceManagerKey.class,
                    language);
        return resourceManager.getString("monitor.description");
    }
    
    public boolean isCustomerFacing() {
        return true;
    }
    

    /**
     * Returns module resource path.
     */
    protected String getResourcePath() {
        // With an install dir of "/opt/probe" this returns "/opt/probe/html/monitor"; it returns
        // null when the module loader reports no install dir.
        final File installDir = getModuleLoader().getInstallDir();
        
        if (installDir != null) {
            return installDir.getPath() + "/html/monitor";
        }
        
        return null;
    }

    /**
     * Cell order must match the header order built in buildMetricSetTable, and the widths add up
     * to 100%. The value goes through the shared nf, so in an English default locale 0.123456
     * becomes "0.1235".
     */
    private String buildMetricTableRow(final IMonitorMetric metric) {
            final Object[] data = {
                nf.format(metric.getValue()),
                metric.getName(),
                metric.getType(),
                metric.getDescription()
            };
            final String[] widths = { "10%", "30%", "20%", "40%" };
            final String[] alignments = { "right", "left", "left", "left" };
        return HtmlHelper.addRow(data, widths, alignments, null);
    }

    /**
     * Opens a table with four localized headers, appends one row per metric of the given provider
     * through the callback, then closes the table. It closes the table even when the provider has
     * no metrics.
     */
    private String buildMetricSetTable(final IMonitor monitor,
    		                            final IMetricProvider provider,
    									final IResourceManager resourceManager) {

    	final String columnHeaders[] = new String[] {
                resourceManager.getString("metric_table.value.title"),
                resourceManager.getString("metric_table.name.title"),
                resourceManager.getString("metric_table.type.title"),
                resourceManager.getString("metric_table.description.title")
        };
        final StringBuffer output = new StringBuffer(HtmlHelper.startTable(columnHeaders));

    	// The anonymous procedure appends to the final local buffer it captures, and its apply
    	// returns true for every metric.
    	monitor.forEachMetric(provider, new IMetricProcedure() {
            public boolean apply(final IMonitorMetric metric) {
            	output.append(buildMetricTableRow(metric));
                return true;
            }
        });
		output.append(HtmlHelper.endTable());
		return output.toString();
    }

    /**
     * For each provider, in the order forEachProvider supplies them, appends a localized H2
     * heading that carries the provider name, then that provider's metric table, then two line
     * breaks.
     */
    private String buildAllMetricsOutput(final IMonitor monitor,
    										final IResourceManager resourceManager) {
        final StringBuffer output = new StringBuffer();

    	monitor.forEachProvider(new IProviderProcedure() {
            public boolean apply(final IMetricProvider provider) {
	            output.append("<H2>");
	            output.append(resourceManager.getFormattedString("monitor.metrics_for_provider.title", new String[] { provider.getMetricProviderName()}));
	            output.append("</H2>");

	            output.append(buildMetricSetTable(monitor, provider, resourceManager));
	            
            	output.append("<br><br>");
                return true;
            }
        });
		return output.toString();
    }

	/**
	 * Looks the monitor up from the module loader on every call rather than caching it, so each
	 * request sees whichever instance the loader returns at that time.
	 */
	final IMonitor getMonitor() {
		return (IMonitor)getModuleLoader().getComponentInstanceOfType(IMonitor.class);
	}
	
	
    /**
     * Returns module http handlers map.
     */
    protected Map getHandlers() {
        // One handler instance serves all four paths because it does its own dispatch on
        // pathInContext.
        final HashMap handlers = new HashMap();
        final MonitorHandler monitorHandler = new MonitorHandler(this);

        handlers.put(ROOT_PATH, monitorHandler);
        handlers.put(VIEW_ALL_METRICS_PATH, monitorHandler);
        handlers.put(VIEW_METRICS_XML_PATH, monitorHandler);
        handlers.put(VIEW_METRICS_BY_PROVIDER_PATH, monitorHandler);
                
        return handlers;
    }

    /**
     * A static nested class can still call the facade's private handle methods through the stored
     * reference, which is how it reaches them.
     */
    private static class MonitorHandler extends AbstractHttpHandler {

    	private final MonitorFacade facade;

        MonitorHandler(final MonitorFacade facade) {
			this.facade = facade;
		}

		public void handle(final String pathInContext, final String pathParams, final HttpRequest request, final HttpResponse response)
                    throws HttpException, IOException {
			try {
				// The language and the resource manager are resolved per request, so each response
				// uses the caller's language.
				final String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);

	            final IResourceManager resourceManager =
	            			ResourceManager.getResourceManager(
	            					ResourceManagerKey.class,
	            					language);
	            // Output stays null for a path that matches none of the branches, and the request
	            // is then left unhandled.
	            String output = null;
	            boolean xmlOutput = false;

	            if (pathInContext.equals(ROOT_PATH)) {
		            output = facade.handleRoot(pathParams, request, response, resourceManager);
	            } else if (pathInContext.equals(VIEW_ALL_METRICS_PATH)) {
		            output = facade.handleViewAllMetrics(pathParams, request, response, resourceManager);
	            } else if (pathInContext.equals(VIEW_METRICS_XML_PATH)) {
	            	output = facade.handleViewMetricsXml(pathParams, request, response);
	            	// Only the metrics path switches the response to XML; every other page is sent
	            	// as HTML.
	            	xmlOutput = true;
	            } else if (pathInContext.equals(VIEW_METRICS_BY_PROVIDER_PATH)) {
		            output = facade.handleViewMetricsByProvider(pathParams, request, response, resourceManager);
	            }
	            if (output != null) {
	            	if (xmlOutput) {
	                    AbstractWebServerModule.sendXMLResponse(output, response);
	            	} else {
	                    AbstractWebServerModule.sendHTMLResponse(output, response);
	            	}
	                request.setHandled(true);
	            }
			} catch (final Throwable uhOh) {
				// Any Throwable, errors included, is printed and swallowed. If it happens before
				// setHandled, nothing is sent and the request stays unhandled.
				uhOh.printStackTrace();
			}
        }
    }

    /**
     * Builds the index page: a table pane with links to all metrics and to the per-provider view.
     * Two more links, to the IE page and the XML view, are added only in development versions.
     */
    private String handleRoot(final String pathParams /* unused */, final HttpRequest request/* unused */, final HttpResponse response/* unused */,
    								final IResourceManager resourceManager) throws IOException {
        final StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
        final String tableHeader = resourceManager.getString("monitor.title");
        final String[] headers = { resourceManager.getString("monitor.types.title") };
        
        Object[] rowData;
        
        output.append(HtmlHelper.startTablePane(tableHeader, headers));
        
        // The link is relative ("../monitor/viewAllMetrics"), so it resolves against the module's
        // own URL prefix.
        rowData = new Object[] { "<a href=\"../" + getComponentName() + VIEW_ALL_METRICS_PATH + "\">" + resourceManager.getString("monitor.view_all_metrics.title") + "</a><br>" };

        output.append(HtmlHelper.addRow(rowData));

        rowData = new Object[] { "<a href=\"../" + getComponentName() + VIEW_METRICS_BY_PROVIDER_PATH + "\">" + resourceManager.getString("monitor.view_metrics_by_provider.title") + "</a><br>" };

        output.append(HtmlHelper.addRow(rowData));
        
        if (Version.isDevelopmentVersion()) {
            rowData = new Object[] { "<a href=\"../" + getComponentName() + VIEW_METRICS_IE_PATH + "\">" + resourceManager.getString("monitor.view_metrics_ie.title") + "</a><br>" };

            output.append(HtmlHelper.addRow(rowData));
            
            rowData = new Object[] { "<a href=\"../" + getComponentName() + VIEW_METRICS_XML_PATH + "\">" + resourceManager.getString("monitor.view_metrics_xml.title") + "</a><br>" };

            output.append(HtmlHelper.addRow(rowData));
        }
        
        output.append(HtmlHelper.endTablePane());
        
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        
        return output.toString();
    }
    
	/**
	 * Builds a page with a localized H1 title followed by every provider's metric tables from
	 * buildAllMetricsOutput.
	 */
	private String handleViewAllMetrics(final String pathParams /* unused */, final HttpRequest request /* unused */, final HttpResponse response /* unused */, final IResourceManager resourceManager) throws IOException {
        final StringBuffer output = new StringBuffer(HtmlHelper.startHtml());

        output.append("<H1>");
        output.append(resourceManager.getString("monitor.current_metrics.title"));
        output.append("</H1>");
        output.append("<br><br>");

	    output.append(buildAllMetricsOutput(getMonitor(), resourceManager));
        
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        
        return output.toString();
    }
    
    private String handleViewMetricsXml(final String pathParams /* unused */, final HttpRequest request /* unused */, final HttpResponse response /* unused */) throws IOException {
        // The document starts with the XML declaration and a stylesheet processing instruction
        // that names metrics.xsl relative to the response URL. The provider content sits inside a
        // single metrics root element.
        final StringBuffer output = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        // lets the metrics be styled using xslt
        output.append('\n').append("<?xml-stylesheet type=\"text/xsl\" href=\"metrics.xsl\" ?>\n");
        
        output.append("<metrics>\n");
        
        // Each provider is passed to a ProviderMetricsXmlWriter, which gets this facade and the
        // same buffer, so its output lands between the metrics tags.
        getMonitor().forEachProvider(new ProviderMetricsXmlWriter(this, output));
        output.append("</metrics>\n");
        return output.toString();
    }
    
    
    /**
     * Renders a form that posts back to this same path, with one checkbox per provider. Boxes
     * named in the request's "provider" values are pre-checked, and each selected name is then
     * followed by that provider's metric table or a localized unknown-provider message.
     */
    private String handleViewMetricsByProvider(final String pathParams /* unused */, final HttpRequest request, final HttpResponse response /* unused */, final IResourceManager resourceManager) throws IOException {
        final StringBuffer output = new StringBuffer(HtmlHelper.startHtml());

        output.append("<H2>");
        output.append(resourceManager.getString("monitor.choose_providers.title"));
        output.append("</H2><br>");
        
        output.append("<form action=\"../");
        output.append(getComponentName());
        output.append(VIEW_METRICS_BY_PROVIDER_PATH);
        output.append("\" action=\"post\">");

        // The code treats a null list as meaning no provider was selected, and it checks for null
        // both when marking checkboxes and before listing metrics.
        final List selectedProvidersNames = request.getParameterValues("provider");
        
        final IMonitor monitor = getMonitor();

        // Filled during the checkbox pass so the second pass can resolve selected names without
        // walking the monitor again. If two providers share a name, the later one replaces the
        // earlier entry.
        final Map allProviders = new HashMap();

        monitor.forEachProvider(new IProviderProcedure() {
            public boolean apply(final IMetricProvider provider) {
                final String providerName = provider.getMetricProviderName();
                
                allProviders.put(providerName, provider);
                
    	            output.append("<input type=checkbox name=\"provider\" value=\"");
    	            output.append(providerName);

    	            if (selectedProvidersNames != null && selectedProvidersNames.contains(providerName)) {
    	            	output.append("\" CHECKED>");
    	            } else {
    	            	output.append("\">");
    	            }
    	            output.append(providerName);
                    output.append("<br>");
                return true;
            }});
           
        output.append("<br><input type=submit value=\"");
        output.append(resourceManager.getString("submit.text"));
        output.append("\"><br><br>");
    	
        if (selectedProvidersNames != null) {
	        // Selected names are processed in request order, so a name sent twice produces its
	        // section twice.
	        final Iterator iter = selectedProvidersNames.iterator();
	        while (iter.hasNext()) {
	        	final String selectedProviderName = (String)iter.next();
	        	final IMetricProvider provider = (IMetricProvider)allProviders.get(selectedProviderName);
	        	
	        	// A name absent from allProviders, such as a provider that has since gone away or
	        	// any arbitrary value, takes the error branch.
	        	if (provider != null) {
		            output.append("<H2>");
		            output.append(resourceManager.getFormattedString("monitor.metrics_for_provider.title", new String[] { selectedProviderName }));
		            output.append("</H2><br>");
		            
		            final int lengthBefore = output.length();
		            output.append(buildMetricSetTable(monitor, provider, resourceManager));
		            if (output.length() == lengthBefore) {				    	    
		            	output.append("<P>");
		            	output.append(resourceManager.getString("monitor.metrics_not_found.text"));
		            }
	        	} else {
		            output.append("<H2>");
		            // the name comes straight from the request, so it is escaped before being echoed
		            output.append(resourceManager.getFormattedString("monitor.error.unknown_provider", new String[] { escapeHtml(selectedProviderName) }));
		            output.append("</H2>");		            
	        	}
	            output.append("<br><br>");
	        }
        }
        output.append("<br><br>");
        
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        
        return output.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so "<b>" becomes "&lt;b&gt;", and
     * passes every other character through unchanged. Null input returns null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected int requiredPrivileges() {
        return 4;
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    

    /**
     * A single instance is shared by every request and every metric row; it formats with the JVM
     * default locale's conventions.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    
    public MonitorFacade() {
    	// Field initializers run before the constructor body, so nf already exists when the
    	// fraction digits are capped at four here.
    	this.nf.setMaximumFractionDigits(4);
    }

}
