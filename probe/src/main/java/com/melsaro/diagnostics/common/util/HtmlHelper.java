package com.melsaro.diagnostics.common.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the HTML of the web UI pages: the page frame with the component header, and tables.
 * A table pane is a titled table; {@link #endTablePane()} and {@link #endTable()} both close it.
 */
public class HtmlHelper {

    private static ComponentInfo componentInfo = new ComponentInfo("Diagnostics", null, null);

    private HtmlHelper() {
    }

    public static void setComponentInfo(ComponentInfo info) {
        componentInfo = info;
    }

    public static String startHtml() {
        String title = componentInfo.toString();
        return new StringBuffer("<html>\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n")
                .append("<title>").append(title).append("</title></head>\n<body>\n")
                .append("<div class=\"header\"><b>").append(title).append("</b></div><hr>\n").toString();
    }

    public static String endHtml() {
        return endHtml(Locale.getDefault());
    }

    /** Closes the page with a footer that gives the time of the page in <code>locale</code>. */
    public static String endHtml(Locale locale) {
        String now = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date());
        return new StringBuffer("<hr>\n<div class=\"footer\"><small>").append(now)
                .append("</small></div>\n</body>\n</html>\n").toString();
    }

    public static String startTable(String[] headers) {
        StringBuffer sb = new StringBuffer("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n");
        if (headers != null && headers.length > 0) {
            sb.append("<tr>");
            for (int i = 0; i < headers.length; i++)
                sb.append("<th>").append(headers[i]).append("</th>");
            sb.append("</tr>\n");
        }
        return sb.toString();
    }

    public static String endTable() {
        return "</table>\n";
    }

    public static String startTablePane(String title) {
        return new StringBuffer("<h3>").append(title).append("</h3>\n").toString();
    }

    public static String startTablePane(String title, String[] headers) {
        return startTablePane(title) + startTable(headers);
    }

    public static String endTablePane() {
        return endTable();
    }

    public static String addRow(Object[] data) {
        return addRow(data, null, null, null);
    }

    /** One table row; widths, aligns and nowrap may be null, or give a value per column. */
    public static String addRow(Object[] data, String[] widths, String[] aligns, boolean[] nowrap) {
        StringBuffer sb = new StringBuffer("<tr>");
        for (int i = 0; i < data.length; i++) {
            sb.append("<td");
            if (widths != null && i < widths.length && widths[i] != null)
                sb.append(" width=\"").append(widths[i]).append('"');
            if (aligns != null && i < aligns.length && aligns[i] != null)
                sb.append(" align=\"").append(aligns[i]).append('"');
            if (nowrap != null && i < nowrap.length && nowrap[i])
                sb.append(" nowrap");
            sb.append('>').append(data[i] == null ? "&nbsp;" : data[i].toString()).append("</td>");
        }
        return sb.append("</tr>\n").toString();
    }
}
