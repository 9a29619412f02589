package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Rewrites an XML file with the current value of every metric each logging interval:
 * {@code <metrics time="ms"><provider name=".."><metric name=".." type=".." description=".." value=".."/>}.
 */
public class XmlMetricLogger extends AbstractMetricLogger {
    private final File file;

    public XmlMetricLogger(Monitor monitor, long loggingInterval, String fileName) throws IOException {
        super(monitor, loggingInterval);
        file = new File(fileName);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        writeFile();
    }

    protected void logMetrics() {
        try {
            writeFile();
        } catch (IOException ioe) {
            LoggerManager.warning("monitoring", "unable to write metrics to " + file, ioe);
        }
    }

    private void writeFile() throws IOException {
        final StringBuffer out = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        out.append("<metrics time=\"").append(System.currentTimeMillis()).append("\">\n");
        monitor.forEachProvider(new IProviderProcedure() {
            public boolean apply(IMetricProvider provider) {
                appendProviderXml(out, monitor, provider);
                return true;
            }
        });
        out.append("</metrics>\n");
        OutputStream stream = new FileOutputStream(file);
        try {
            stream.write(out.toString().getBytes("UTF-8"));
        } finally {
            stream.close();
        }
    }

    /** Appends a provider element holding one metric element per metric of the provider. */
    public static void appendProviderXml(final StringBuffer out, IMonitor monitor, IMetricProvider provider) {
        out.append("  <provider name=\"").append(escape(provider.getMetricProviderName())).append("\">\n");
        monitor.forEachMetric(provider, new IMetricProcedure() {
            public boolean apply(IMonitorMetric metric) {
                out.append("    <metric name=\"").append(escape(metric.getName()))
                   .append("\" type=\"").append(escape(metric.getType()))
                   .append("\" description=\"").append(escape(metric.getDescription()))
                   .append("\" value=\"").append(metric.getValue()).append("\"/>\n");
                return true;
            }
        });
        out.append("  </provider>\n");
    }

    private static String escape(String text) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
