package com.melsaro.appcritic.web;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Makes the page that embeds the profiler client, a Java applet whose jar is served from the
 * profiler's context (the install's <code>lib</code> directory). The parameters go to the applet
 * as its <code>&lt;param&gt;</code>s, so that it can call the data paths with the page's session.
 */
public class VendAppletServlet {
    /** the profiler client's applet class */
    public static final String APPLET_CLASS = "com.melsaro.appcritic.client.ProfilerApplet";
    /** the profiler client's jar, in the install's lib directory */
    public static final String APPLET_ARCHIVE = "appcritic.jar";

    /**
     * @param params   the applet's parameters
     * @param jnlp     true to have the Java plug-in start the applet from the descriptor
     *                 <code>profiler.jnlp</code> beside the jar
     * @param width    the applet's width on the page
     * @param height   the applet's height on the page
     * @param basePath the context path the jar and the data paths are under
     */
    public static String getAppletHtml(Properties params, boolean jnlp, String width, String height,
                                       String basePath) throws IOException {
        StringBuffer html = new StringBuffer();
        html.append("<html><head><title>Diagnostics Profiler</title></head>\n<body style=\"margin:0\">\n");
        html.append("<applet code=\"").append(APPLET_CLASS).append("\" archive=\"").append(APPLET_ARCHIVE)
                .append("\" codebase=\"").append(escape(basePath)).append("/\" width=\"").append(escape(width))
                .append("\" height=\"").append(escape(height)).append("\" mayscript>\n");
        param(html, "base_path", basePath);
        if (jnlp) {
            param(html, "jnlp_href", basePath + "/profiler.jnlp");
        }
        for (Iterator i = new TreeMap(params).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            param(html, String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        html.append("This page shows the Diagnostics Profiler, a Java applet; this browser does not run Java applets.\n");
        html.append("</applet>\n</body></html>\n");
        return html.toString();
    }

    private static void param(StringBuffer html, String name, String value) {
        html.append("<param name=\"").append(escape(name)).append("\" value=\"").append(escape(value))
                .append("\">\n");
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
