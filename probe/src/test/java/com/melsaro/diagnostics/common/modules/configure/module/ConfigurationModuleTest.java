package com.melsaro.diagnostics.common.modules.configure.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration page of a started probe lists the store's groups and their items; a valid
 * value is written to the item's property file, an invalid one is refused with the item's reason,
 * reset brings the default back, and a user without the privilege is refused.
 */
public class ConfigurationModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String base;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /** @return status code, a space, then the body */
    private String ask(String path, String user, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")));
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void pageListsChangesAndResetsTheStoreSettings() throws Exception {
        File install = folder.getRoot();
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String pkg = "com.melsaro.diagnostics.common.modules.";
        write(new File(install, "etc/modules.properties"),
                "init.module.names = security, webserver, configuration\n"
                + "security.class.name = " + pkg + "security.SecurityModule\nsecurity.properties = security.properties\n"
                + "webserver.class.name = " + pkg + "webserver.AutostartJettyWebServer\nwebserver.properties = webserver.properties\n"
                + "configuration.class.name = " + pkg + "configure.module.ConfigurationModule\n"
                + "configuration.properties = configuration.properties\nconfiguration.object.names = facade\n"
                + "configuration/facade.class.name = " + ConfigurationFacade.class.getName() + "\n");
        write(new File(install, "etc/security.properties"), "user.admin = secret, 15\nuser.guest = pw, 0\n");
        write(new File(install, "etc/webserver.properties"), "jetty.port = " + port + "\njetty.max.port = " + port
                + "\njetty.listen.host = 127.0.0.1\njetty.listener.isDaemon = true\n");
        write(new File(install, "etc/configuration.properties"), "configuration.store = store.properties\n");
        write(new File(install, "etc/store.properties"),
                "Root.modules = Monitoring\n"
                + "Monitoring.short = Monitoring\n"
                + "Monitoring.items = interval\n"
                + "interval.short = Sampling interval\n"
                + "interval.default = 10s\n"
                + "interval.pattern = [0-9]+s\n"
                + "interval.restart = true\n"
                + "interval.reference = com.melsaro.diagnostics.common.modules.configure.base.JavaPropertyFileReference,"
                + " ${store.dir}/monitor.properties, logging_interval\n");
        File settings = new File(install, "etc/monitor.properties");
        write(settings, "logging_interval = 15s\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = new ModuleLoaderSingletonFactory("lib/probe.jar").getModuleLoader();
            IJettyWebServer server = (IJettyWebServer) loader.getModule("webserver");
            server.waitUntilInitialized(20000);
            base = "http://127.0.0.1:" + server.getPort() + "/configuration/";
        } finally {
            System.clearProperty("mic.install.dir");
        }

        assertTrue(ask("", "guest:pw", null).startsWith("403 "));
        String root = ask("", "admin:secret", null);
        assertTrue(root, root.startsWith("200 ") && root.indexOf("<a href=\"Monitoring\">Monitoring</a>") > 0);
        String page = ask("Monitoring", "admin:secret", null);
        assertTrue(page, page.indexOf("value=\"15s\"") > 0 && page.indexOf("<td>10s</td>") > 0);

        String field = URLEncoder.encode("Sampling+interval", "UTF-8") + "=";
        page = ask("Monitoring", "admin:secret", field + "soon&submit=Submit");
        assertTrue(page, page.indexOf("'soon' does not match [0-9]+s") > 0);
        page = ask("Monitoring", "admin:secret", field + URLEncoder.encode("<20s", "UTF-8") + "&submit=Submit");
        assertTrue(page, page.indexOf("'&lt;20s' does not match") > 0 && page.indexOf("<20s") < 0);
        page = ask("Monitoring", "admin:secret", field + "20s&submit=Submit");
        assertTrue(page, page.indexOf("The settings were changed.") > 0 && page.indexOf("name=\"restart\"") > 0);
        assertTrue(new String(Files.readAllBytes(settings.toPath()), "UTF-8").indexOf("20s") >= 0);

        // restart needs the page's shutdown magic: a wrong one only shows the page again
        page = ask("Monitoring", "admin:secret", "restart=Restart&sdmagic=0");
        assertTrue(page, page.indexOf("value=\"20s\"") > 0);

        ask("Monitoring", "admin:secret", "reset=Reset");
        String text = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
        assertEquals(text, -1, text.indexOf("20s"));
        assertTrue(ask("Monitoring", "admin:secret", null).indexOf("value=\"10s\"") > 0);
    }
}
