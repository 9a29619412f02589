/*
 * Creates client sockets whose local side is bound to a chosen interface for listed remote hosts.
 * The constructor parses a comma-separated list of remote=local pairs into routeTable, resolving
 * each local name once. createSocket looks the target host up there and binds to the mapped
 * address, or opens an ordinary socket when no entry matches.
 */
package com.melsaro.diagnostics.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RouteSocketFactory implements ISocketFactory {
    //~ Instance fields ////////////////////////////////////////////////////////////////////////////////////////

    protected String routeTableProperty = null;
    /**
     * Keys are the trimmed remote host names as written; values are the resolved local addresses.
     * The table is empty when no route table is given.
     */
    protected HashMap routeTable;

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////

    protected String getRouteTableProperty() {
        return routeTableProperty;
    }

    public Socket createSocket(String host,
                               int port) throws IOException,
        UnknownHostException {
        InetAddress routeAddress = null;
        if(!routeTable.isEmpty()) {
            routeAddress = (InetAddress )routeTable.get(host);
            // see if any hostname equivalences are defined that will help
            // route the connection
            if(routeAddress == null) {
                // Fallback: resolve the host and try the name InetAddress reports for it, so an
                // entry keyed by another form of the name can still match; this lookup can throw
                // UnknownHostException.
                InetAddress baseAddress = InetAddress.getByName(host);
                routeAddress = (InetAddress )routeTable.get(
                    baseAddress.getHostName());
            }
        }

        if(routeAddress == null) {
            return new Socket(host, port);
        }
        // Local port 0 lets the system pick a free local port; only the local address is fixed.
        return new Socket(host, port, routeAddress, 0);
    }

    public Socket createSocket(InetAddress host,
                               int port) throws IOException,
        UnknownHostException {
        // Goes through the host name, because the table is keyed by names, not addresses.
        return createSocket(host.getHostName(), port);
    }

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////

    public RouteSocketFactory() {
        this((String )null);
    }

    public RouteSocketFactory(PropertiesUtil properties)
    {
        this(properties.getProperty("socket_factory.route_table"));
    }

    public RouteSocketFactory(String routeTableProperty)
    {
        this.routeTableProperty = routeTableProperty;
        routeTable = new HashMap();
        if((routeTableProperty == null) ||
           (routeTableProperty.trim().equals("")))  {
            return;
        }
        // Example: "hostA=ifA,hostB=ifB" gives two pairs. A pair without both parts, such as
        // "hostA=", is dropped because StringTokenizer yields no empty tokens. A later pair for
        // the same remote name replaces an earlier one.
        StringTokenizer mappings = new StringTokenizer(routeTableProperty, ",");
        while(mappings.hasMoreElements()) {
            String mapping = (String ) mappings.nextElement();
            StringTokenizer map = new StringTokenizer(mapping, "=");
            String remoteHostName = null;
            InetAddress localInterface = null;
            try {
                if(map.hasMoreElements()) {
                    remoteHostName = ((String )map.nextElement()).trim();
                }
                if(map.hasMoreElements()) {
                    String localInterfaceName = ((String )map.nextElement()).trim();
                    localInterface = InetAddress.getByName(localInterfaceName);
                }
                if(remoteHostName != null && localInterface != null) {
                    routeTable.put(remoteHostName, localInterface);
                }
            }
            catch(UnknownHostException uhe) {
                // unresolvable local interface: the mapping is skipped
            }
        }
    }
}
