package com.melsaro.diagnostics.common.modules.webserver.handlers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.mortbay.http.HttpHandler;

public class PathDispatcherHandlerTest {

    @Test
    public void exactPathThenLongestSubTreeElseNothing() {
        HttpHandler root = new PingHandler(null), time = new PingHandler(null);
        HttpHandler files = new PingHandler(null), deep = new PingHandler(null);
        Map map = new HashMap();
        map.put("/", root);
        map.put("/currenttime", time);
        map.put("/standalone/", files);
        map.put("/standalone/deep/", deep);
        PathDispatcherHandler d = new PathDispatcherHandler(map);

        assertSame(root, d.getHandler("/"));
        assertSame(time, d.getHandler("/currenttime"));
        assertSame(files, d.getHandler("/standalone/"));
        assertSame(files, d.getHandler("/standalone/a.html"));
        assertSame(deep, d.getHandler("/standalone/deep/b.html"));
        assertNull(d.getHandler("/currenttime/x"));
        assertNull(d.getHandler("/other"));
    }
}
