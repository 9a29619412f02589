package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Base of the profiler's request handlers. It keeps the profile source and the owning web module
 * and tells each request whether it asks for XML: the parameter <code>format=xml</code> (or
 * <code>format=serialized</code>) decides, else an <code>Accept</code> header that names an XML
 * type and not {@link AbstractWebServerModule#MIME_JAVA_SERIALIZATION}. Data goes out as XML or
 * as a serialized Java object (gzipped when the client accepts it).
 * <p>
 * The XML form of an object is written from its fields: a value of a simple type as text, a
 * collection, array or map as its items, any other object as an element per non-transient field,
 * with an <code>id</code> attribute that a later <code>ref</code> attribute names when the same
 * object occurs again.
 */
public abstract class AbstractHttpRequestHandler extends AbstractHttpHandler {
    public static final String FORMAT_PARAMETER = "format";

    protected IAppCriticData appCriticData;
    protected final AbstractWebServerModule webServerModule;

    public AbstractHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webServerModule) {
        this.appCriticData = appCriticData;
        this.webServerModule = webServerModule;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        _handle(pathInContext, pathParams, request, response, isRequestingXmlOutput(request));
    }

    protected abstract void _handle(String pathInContext, String pathParams, HttpRequest request,
                                    HttpResponse response, boolean xmlOutput) throws HttpException, IOException;

    public boolean isRequestingXmlOutput(HttpRequest request) {
        String format = request.getParameter(FORMAT_PARAMETER);
        if (format != null) {
            return format.equalsIgnoreCase("xml");
        }
        String accept = request.getField("Accept");
        return accept != null && accept.indexOf("xml") >= 0
                && accept.indexOf(AbstractWebServerModule.MIME_JAVA_SERIALIZATION) < 0;
    }

    /**
     * Sends the data as XML or as a serialized object, and marks the request handled.
     */
    protected void sendData(Serializable data, boolean xmlOutput, HttpRequest request, HttpResponse response)
            throws IOException {
        if (xmlOutput) {
            AbstractWebServerModule.sendXMLResponse(toXml(data), response);
        } else {
            AbstractWebServerModule.sendCompressibleSerializedObjectResponse(data, request, response);
            request.setHandled(true);
        }
    }

    /**
     * @return the XML document of the object, its root element named "data"
     */
    public static String toXml(Object data) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeXml(xml, "data", data, new IdentityHashMap());
        return xml.append('\n').toString();
    }

    private static void writeXml(StringBuffer xml, String tag, Object value, Map ids) {
        xml.append('<').append(tag);
        if (value == null) {
            xml.append("/>");
            return;
        }
        Class type = value.getClass();
        if (isSimple(type)) {
            xml.append('>');
            appendEscaped(xml, String.valueOf(value));
            xml.append("</").append(tag).append('>');
            return;
        }
        Integer id = (Integer) ids.get(value);
        if (id != null) {
            xml.append(" ref=\"").append(id).append("\"/>");
            return;
        }
        id = new Integer(ids.size() + 1);
        ids.put(value, id);
        String name = type.isArray() ? "array" : type.getName();
        xml.append(" type=\"").append(name.substring(name.lastIndexOf('.') + 1)).append("\" id=\"").append(id)
                .append("\">");
        synchronized (value) {
            if (type.isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    writeXml(xml, "item", Array.get(value, i), ids);
                }
            } else if (value instanceof Collection) {
                for (Iterator i = new ArrayList((Collection) value).iterator(); i.hasNext();) {
                    writeXml(xml, "item", i.next(), ids);
                }
            } else if (value instanceof Map) {
                for (Iterator i = new ArrayList(((Map) value).entrySet()).iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    xml.append("<entry>");
                    writeXml(xml, "key", e.getKey(), ids);
                    writeXml(xml, "value", e.getValue(), ids);
                    xml.append("</entry>");
                }
            } else if (type.getName().startsWith("java.")) {
                appendEscaped(xml, value.toString());
            } else {
                writeFields(xml, value, type, ids);
            }
        }
        xml.append("</").append(tag).append('>');
    }

    private static void writeFields(StringBuffer xml, Object value, Class type, Map ids) {
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                int modifiers = fields[i].getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || fields[i].getName().indexOf('$') >= 0) {
                    continue;
                }
                Object fieldValue;
                try {
                    fields[i].setAccessible(true);
                    fieldValue = fields[i].get(value);
                } catch (RuntimeException e) {
                    continue;
                } catch (IllegalAccessException e) {
                    continue;
                }
                writeXml(xml, fields[i].getName(), fieldValue, ids);
            }
        }
    }

    private static boolean isSimple(Class type) {
        return type == String.class || type == Boolean.class || type == Character.class
                || Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.");
    }

    private static void appendEscaped(StringBuffer xml, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                xml.append("&lt;");
            } else if (c == '>') {
                xml.append("&gt;");
            } else if (c == '&') {
                xml.append("&amp;");
            } else if (c == '"') {
                xml.append("&quot;");
            } else if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                xml.append('?');
            } else {
                xml.append(c);
            }
        }
    }
}
