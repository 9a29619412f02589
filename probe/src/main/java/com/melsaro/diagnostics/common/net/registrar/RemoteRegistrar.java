package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import mercury.picocontainer.PicoContainer;

/**
 * HTTP client of the commander's registrar (registrar.url, e.g. http://host:2006/registrar/).
 * <p>
 * Protocol, below the registrar's path: POST <code>register</code>, <code>keepalive</code>
 * (the record's attributes, URL-encoded; the keep-alive answer is <code>register</code> when the
 * registrar wants the component to register again, else <code>ok</code>) and
 * <code>unregister</code> (oid, type); GET <code>list?type=&amp;group=&amp;active=&amp;allgroups=</code>
 * and <code>get?type=&amp;name=</code>, answered with one line per component:
 * <code>name TAB type TAB host TAB port</code>. The commander's own pages (licence status, files)
 * are below {@link #getCommanderBasePath()}.
 */
public class RemoteRegistrar extends RemoteHttpComponent implements IRegistrar {
    private static final String REGISTRAR_SEGMENT = "registrar/";

    private final String lanId;

    public RemoteRegistrar(PicoContainer pico, String registrarUrl, String lanId) {
        this(pico, null, registrarUrl, lanId);
    }

    public RemoteRegistrar(PicoContainer pico, ProxyData proxy, String registrarUrl, String lanId) {
        super(pico, registrarUrl);
        setProxy(proxy);
        this.lanId = lanId;
    }

    public void register(IRegistrationInfo info) throws IOException {
        Map form = new HashMap(info.getAttributes());
        if (lanId != null && lanId.length() > 0) {
            form.put("lanid", lanId);
        }
        call("register", null, form);
    }

    /** @return the registrar's answer: "register" asks for a new registration */
    public String keepAlive(KeepAliveInfo info) throws IOException {
        return call("keepalive", null, new HashMap(info.getAttributes()));
    }

    public void unregister(String oid, String type) throws IOException {
        Map form = new HashMap();
        form.put("oid", oid);
        form.put("type", type);
        call("unregister", null, form);
    }

    /**
     * @return the RegistrarData of the registered components of that type and group, or null
     *         if the registrar could not be asked
     */
    public Set getList(String type, String group, boolean activeOnly, boolean allGroups, PicoContainer pico) {
        try {
            String answer = call("list", "type=" + URLEncoder.encode(type, "UTF-8") + "&group="
                    + URLEncoder.encode(group, "UTF-8") + "&active=" + activeOnly + "&allgroups=" + allGroups, null);
            Set list = new HashSet();
            StringTokenizer lines = new StringTokenizer(answer, "\r\n");
            while (lines.hasMoreTokens()) {
                list.add(parse(lines.nextToken()));
            }
            return list;
        } catch (Exception e) {
            LoggerManager.warning(RemoteRegistrar.class, "Unable to list " + type + " components at " + this + ": " + e);
            return null;
        }
    }

    /**
     * @return the registered component of that type and name (a RemoteServer for type
     *         "server"), or null if there is none or the registrar could not be asked
     */
    public Object get(String type, String name, PicoContainer pico) {
        try {
            String answer = call("get", "type=" + URLEncoder.encode(type, "UTF-8") + "&name="
                    + URLEncoder.encode(name, "UTF-8"), null);
            if (answer.length() == 0) {
                return null;
            }
            RegistrarData data = parse(answer);
            if ("server".equals(type)) {
                return new RemoteServer(pico, "http://" + data.getObjectHost() + ":" + data.getObjectPort());
            }
            return data;
        } catch (Exception e) {
            LoggerManager.debug(RemoteRegistrar.class, "No " + type + " " + name + " at " + this + ": " + e);
            return null;
        }
    }

    /** @return the path of the commander, the registrar's path without its last "registrar/" */
    public String getCommanderBasePath() {
        String path = getPath();
        if (path.endsWith("/" + REGISTRAR_SEGMENT)) {
            path = path.substring(0, path.length() - REGISTRAR_SEGMENT.length());
        }
        return path.substring(0, path.length() - 1);
    }

    private static RegistrarData parse(String line) throws IOException {
        StringTokenizer fields = new StringTokenizer(line, "\t");
        if (fields.countTokens() != 4) {
            throw new IOException("bad registrar entry: " + line);
        }
        return new RegistrarData(fields.nextToken(), fields.nextToken(), fields.nextToken(),
                Integer.parseInt(fields.nextToken().trim()));
    }
}
