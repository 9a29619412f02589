import com.melsaro.opal.capture.util.debugbp.DebugBPApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Does the applet host's part (a browser's Java plug-in) for the DebugBPApplet that the
 * probe's /debugbp/ page loads, and no more: the document base, the login, init and start,
 * and a frame to show it in.
 * Usage: java -cp lib/probe.jar:lib/debugbp DebugBPAppletHost PORT USER PASSWORD
 */
public class DebugBPAppletHost {
    public static void main(String[] args) throws Exception {
        final URL documentBase = new URL("http://127.0.0.1:" + args[0] + "/debugbp/");
        final String user = args[1];
        final char[] password = args[2].toCharArray();
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        DebugBPApplet applet = new DebugBPApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return documentBase; }
            public URL getCodeBase() { return documentBase; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        JFrame frame = new JFrame("Buffer pool of " + documentBase);
        frame.getContentPane().add(applet, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setVisible(true);
    }
}
