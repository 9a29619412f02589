package com.melsaro.diagnostics.common.modules.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/** Starts the web server module from an install directory laid out here and asks it over HTTP. */
public class WebServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String base;

    /** A page of the test's own that asks for the roles system or change (either, or both). */
    public static class RolePage extends AbstractWebServerModule {
        public String getComponentName() { return "roles"; }
        protected boolean requiresAuthentication() { return true; }
        protected int requiredPrivileges() { return 0; }
        protected Map getHandlers() {
            Map m = new HashMap();
            m.put("/either", new RoleHandler(false));
            m.put("/both", new RoleHandler(true));
            return m;
        }
    }

    static class RoleHandler extends AbstractHttpHandler {
        private final boolean all;
        RoleHandler(boolean all) { this.all = all; }
        public void handle(String path, String params, HttpRequest req, HttpResponse resp) throws IOException {
            if (SimpleSecurityHandler.verifyPrivileges(req, resp, new String[] {"system", "change"}, all)) {
                AbstractWebServerModule.sendTextResponse("yes", resp);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File install = folder.getRoot();
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String pkg = "com.melsaro.diagnostics.common.modules.";
        write(new File(install, "etc/modules.properties"),
                "init.module.names = logger, security, webserver\n"
                + "logger.class.name = com.melsaro.diagnostics.common.logging.module.LoggerModule\n"
                + "logger.properties = logging.properties\n"
                + "security.class.name = " + pkg + "security.SecurityModule\n"
                + "security.properties = security.properties\n"
                + "webserver.class.name = " + pkg + "webserver.AutostartJettyWebServer\n"
                + "webserver.properties = webserver.properties\n"
                + "webserver.object.names = welcome, files, roles, notFound\n"
                + "webserver/welcome.class.name = " + pkg + "webserver.StandaloneWelcome\n"
                + "webserver/files.class.name = " + pkg + "webserver.handlers.InstallationDirHandler\n"
                + "webserver/roles.class.name = " + RolePage.class.getName() + "\n"
                + "webserver/notFound.class.name = " + pkg + "webserver.handlers.AbstractFour04Handler$Default\n");
        write(new File(install, "etc/logging.properties"), "logfile = log/test.log\n");
        write(new File(install, "etc/security.properties"),
                "user.admin = secret, 15, change, system\nuser.op = pw, 4, change\nuser.guest = pw, 0\n");
        write(new File(install, "etc/webserver.properties"),
                "jetty.port = " + port + "\njetty.max.port = " + (port + 10) + "\njetty.listen.host = 127.0.0.1\n"
                + "jetty.listener.isDaemon = true\njetty.log.listen.port.stdout = false\n");
        System.setProperty("mic.install.dir", install.getPath());
        ModuleLoader loader = new ModuleLoaderSingletonFactory("lib/probe.jar").getModuleLoader();
        IJettyWebServer server = (IJettyWebServer) loader.getModule("webserver");
        server.waitUntilInitialized(20000);
        assertTrue(server.isStarted());
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("mic.install.dir");
    }

    /** @return status code, a space, then the body (or error body) */
    private static String get(String path, String user) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        return code + " " + body;
    }

    @Test
    public void servesWelcomePingFilesAndNotFoundPages() throws Exception {
        assertTrue(get("/", null).startsWith("200 <html>"));
        assertEquals("200 OK", get("/files/Ping", "admin:secret"));
        String listing = get("/files/etc/", "admin:secret");
        assertTrue(listing, listing.startsWith("200 ") && listing.indexOf("security.properties") > 0);
        assertTrue(get("/nosuch", null).startsWith("404 "));
    }

    @Test
    public void pageNeedsLoginAndPrivilegeBits() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/files/").openConnection();
        assertEquals(401, c.getResponseCode());
        assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic "));
        assertTrue(get("/files/", "admin:wrong").startsWith("401 "));
        assertTrue(get("/files/", "guest:pw").startsWith("403 "));
        assertTrue(get("/files/", "op:pw").startsWith("200 "));
    }

    @Test
    public void roleChecksNeedAnyOrEveryRole() throws Exception {
        assertTrue(get("/roles/either", "guest:pw").startsWith("403 "));
        assertEquals("200 yes", get("/roles/either", "op:pw"));
        assertTrue(get("/roles/both", "op:pw").startsWith("403 "));
        assertEquals("200 yes", get("/roles/both", "admin:secret"));
    }
}
