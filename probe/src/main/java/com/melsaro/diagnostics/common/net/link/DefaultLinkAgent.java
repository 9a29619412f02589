package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the link agents. A message "agent.method(data)" arriving for this agent calls its
 * public method <code>byte[] _method(byte[] data, ILink link)</code>; calls the other way go
 * through {@link #link}, the connection to the other end.
 */
public abstract class DefaultLinkAgent implements ILinkAgent {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private static final Class[] HANDLER_ARGS = new Class[] { byte[].class, ILink.class };

    /** The link this agent sends its messages on (null for an agent that only answers). */
    protected ILink link;

    public DefaultLinkAgent() {
    }

    public DefaultLinkAgent(ILink link) {
        this.link = link;
    }

    /** Makes the message "agentName.methodName(data)". */
    public static IMessage createAgentMessage(final byte[] data, final String agentName, final String methodName) {
        return new IMessage() {
            public String getAgentName() { return agentName; }
            public String getMethodName() { return methodName; }
            public byte[] getData() { return data; }
        };
    }

    /** Calls <code>_method(data, link)</code> for the message. */
    public byte[] receive(IMessage message, ILink from) throws IOException {
        String name = getName() + "." + message.getMethodName();
        Method m;
        try {
            m = getClass().getMethod("_" + message.getMethodName(), HANDLER_ARGS);
        } catch (NoSuchMethodException nsme) {
            throw new LinkFailure("no method " + name);
        }
        try {
            byte[] returned = (byte[]) m.invoke(this, new Object[] { message.getData(), from });
            return returned == null ? EMPTY_BYTE_ARRAY : returned;
        } catch (InvocationTargetException ite) {
            Throwable t = ite.getTargetException();
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            throw new LinkFailure(name + " failed: " + t);
        } catch (IllegalAccessException iae) {
            throw new LinkFailure("no method " + name);
        }
    }

    /** The link server the agents are bound to. */
    protected LinkFactory getLinkServer() {
        return LinkFactory.getFactory();
    }
}
