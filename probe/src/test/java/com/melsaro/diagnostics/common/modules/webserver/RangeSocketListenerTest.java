package com.melsaro.diagnostics.common.modules.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.mortbay.http.SocketListener;

public class RangeSocketListenerTest {

    private static SocketListener listener(int port, int maxPort) throws Exception {
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("jetty.port", String.valueOf(port));
        props.setProperty("jetty.max.port", String.valueOf(maxPort));
        props.setProperty("jetty.listen.host", "127.0.0.1");
        props.setProperty("jetty.listener.isDaemon", "true");
        return RangeSocketListener.createListener(props, null);
    }

    @Test
    public void takesTheNextFreePortOfTheRangeAndFailsPastItsEnd() throws Exception {
        ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = taken.getLocalPort();
        SocketListener next = listener(port, port + 1);
        try {
            next.start();
            assertEquals(port + 1, next.getPort());
            try {
                listener(port, port + 1).start();
                fail("both ports of the range are taken");
            } catch (BindException expected) {
            }
        } finally {
            next.stop();
            taken.close();
        }
    }
}
