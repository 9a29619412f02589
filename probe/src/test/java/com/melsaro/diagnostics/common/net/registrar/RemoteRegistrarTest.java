package com.melsaro.diagnostics.common.net.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.standin.Commander;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The registrar protocol of RemoteRegistrar against the commander stand-in. */
public class RemoteRegistrarTest {
    private Commander commander;
    private RemoteRegistrar registrar;

    @Before
    public void start() throws IOException {
        commander = new Commander(0, null);
        commander.start();
        registrar = new RemoteRegistrar(null, "http://localhost:" + commander.getPort() + "/registrar/", "");
    }

    @After
    public void stop() {
        commander.stop();
    }

    @Test
    public void keepAliveAsksForRegistrationUntilRegisteredAndAfterUnregister() throws IOException {
        ProbeKeepAliveInfo kai = new ProbeKeepAliveInfo("p1:35000::probe");
        kai.addMediatorAndStatus("p1 localhost:2612 [null]", new Short((short) 3));
        assertEquals("register", registrar.keepAlive(kai));

        ProbeRegistrationInfo pri = new ProbeRegistrationInfo("p1:35000", "p1", "localhost", "http", 35000, "probe", "Default");
        pri.addGenericNumericAttribute("ProbeProtocolVersion", new Long(5));
        registrar.register(pri);
        assertEquals("ok", registrar.keepAlive(kai));
        Map registered = (Map) commander.getRegistrations().get("p1:35000::probe");
        assertEquals("5", registered.get("n.ProbeProtocolVersion"));
        assertEquals("3", ((Map) commander.getKeepAlives().get("p1:35000::probe")).get("m.p1 localhost:2612 [null]"));

        registrar.unregister("p1:35000", "probe");
        assertEquals("register", registrar.keepAlive(kai));
    }

    @Test
    public void listsAndGetsRegisteredComponents() throws IOException {
        registrar.register(new RegistrationInfo("m1", "med1", "localhost", 2612, "mediator", "Default"));
        registrar.register(new RegistrationInfo("s1", "server", "localhost", 8080, "server", "Default"));
        Set list = registrar.getList("mediator", "Default", true, false, null);
        assertEquals(1, list.size());
        RegistrarData m = (RegistrarData) list.iterator().next();
        assertEquals("med1 localhost 2612", m.getObjectName() + " " + m.getObjectHost() + " " + m.getObjectPort());
        assertTrue(registrar.getList("mediator", "Other", true, false, null).isEmpty());
        assertEquals(1, registrar.getList("mediator", "Other", true, true, null).size());

        RemoteServer server = (RemoteServer) registrar.get("server", "server", null);
        assertEquals("http://localhost:8080/", server.toString());
        assertNull(registrar.get("server", "nosuch", null));
    }

    @Test
    public void pingReachesTheRegistrar() throws IOException {
        assertTrue(registrar.ping());
    }

    @Test
    public void unknownOperationsAndAbsentRegistrarsFail() throws IOException {
        RemoteRegistrar wrongPath = new RemoteRegistrar(null, "http://localhost:" + commander.getPort() + "/nosuch/", "");
        try {
            wrongPath.unregister("p1:1", "probe");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("answered 404") > 0);
        }
        commander.stop();
        assertFalse(registrar.ping());
        assertNull(registrar.getList("mediator", "Default", true, false, null));
        try {
            registrar.keepAlive(new ProbeKeepAliveInfo("p1:35000::probe"));
            fail();
        } catch (IOException e) {
            // nobody listens
        }
    }
}
