/*
 * Supplies DebugBP with data over HTTP from inside a web page. init resolves a "data" URL beside
 * the page and hands the applet itself to DebugBP as the DataSource. Each poll then opens a new
 * connection to that URL.
 */
package com.melsaro.opal.capture.util.debugbp;

import java.awt.BorderLayout;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JApplet;

/**
 * Used to debug the buffer pool usage on a connected probe. It's a web applet,
 * so it can be served to clients over a web server.
 *
 */
public class DebugBPApplet extends JApplet implements DebugBP.DataSource {
    private DebugBP control;
    private URL dataUrl;

    public void destroy() {}
    public void init() {
        getContentPane().setLayout(new BorderLayout());
        URL documentBase = getDocumentBase();
        try {
            // Resolved against the page's document base rather than an absolute address.
            dataUrl = new URL(documentBase, "data");
        } catch(MalformedURLException mue) {
            mue.printStackTrace();
        }
        control = new DebugBP(this);
        getContentPane().add(control.getPanel(), BorderLayout.CENTER);
    }
    public DataInputStream getInputStream() throws DebugBP.DataSourceException {
        try {
            URLConnection urlConnection = dataUrl.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnect = (HttpURLConnection) urlConnection;
                // Caching is disabled so every refresh fetches current figures instead of a stored
                // response.
                httpConnect.setUseCaches(false);
                httpConnect.connect();
                if (httpConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return new DataInputStream(httpConnect.getInputStream());
                } else {
                    System.out.println("Failed to retrieve data model : " + httpConnect.getResponseCode());
                    return null;
                }
            } else {
                return null;
            }
        } catch (IOException ioe) {
            // Wrapped so that DebugBP treats a failed fetch as a disconnect and retries.
            throw new DebugBP.DataSourceException();
        }
    }
    public String getURL() {
        // Shown when the data URL could not be built in init.
        if (dataUrl == null) return "unknown";
        return dataUrl.toString();
    }
}
