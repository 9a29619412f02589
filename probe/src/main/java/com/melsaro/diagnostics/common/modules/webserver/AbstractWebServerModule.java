package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.handlers.PathDispatcherHandler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.PingHandler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SecurityHandlerFactory;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletHttpContext;

public abstract class AbstractWebServerModule extends AbstractModuleObject implements IPingableObject {

  public static final String MIME_JAVA_SERIALIZATION = "application/x-java-serialized-object";

  protected HttpContext componentContext;
  protected SimpleSecurityHandler securityHandler;

  public abstract String getComponentName();

  public String getComponentDescription(String language) {
    return getComponentDescription();
  }

  public String getComponentDescription() {
    return null;
  }

  public boolean isCustomerFacing() {
    return false;
  }

  /**
   * Gets the default language for this request based on the user's preferences.
   *
   * @param request The request to retrieve the default language from.
   * @return A string for the user's preferred language. Returns <code>null</code> if no language is specified at all.
   */
  public static String getDefaultLanguageFromRequest(HttpRequest request) {
    String languages = request.getField("Accept-Language");
    return extractDefaultLanguage(languages);
  }

  /**
   * Extracts the default language from a Accept-Language header.
   * <p/>
   * <code>null</code> maps to <code>null</code>
   * <p/>
   * <code>"en-us"</code> maps to <code>"en-us"</code>
   * <p/>
   * <code>"en-us, de"</code> (etc.) maps to <code>"en-us"</code>
   *
   * @param languages The Accept-Language value to find the default language of
   * @return The default language from <code>languages</code>
   */
  protected static String extractDefaultLanguage(String languages) {
    if (languages == null) {
      return null;
    }

    int commaIndex = languages.indexOf(",");

    return commaIndex == -1 ? languages : languages.substring(0, commaIndex);
  }

  /**
   * Get the map of handlers for this WebServerModule.
   *
   * @return the map of handlers for this module
   */
  protected abstract Map getHandlers();

  /**
   * Get the path for the resources, default to no resource path.
   *
   * @return the resource path
   */
  protected String getResourcePath() {
    return null;
  }

  /**
   * Get the HttpContext for this module.
   *
   * @return this component's context
   */
  public HttpContext getComponentContext() {
    return componentContext;
  }

  /**
   * This will get a reference to this Module's context.
   *
   * @param webserver the server to get the context from
   */
  protected void ensureValidContext(Server webserver) {
    if (componentContext == null) {
      componentContext = webserver.getContext("/" + getComponentName());
    }
  }

  /**
   * Setup the handlers for this Web Server Module.
   *
   * @param module the web server module
   * @param webserver the server holding the context
   */
  protected void setupHandlers(JettyWebServer module, Server webserver) {
    ensureValidContext(webserver);

    createSecurityHandler();

    // get the module specific handlers
    Map m = getHandlers();

    if (m != null) {
      // add "standard" handlers
      m.put("/Ping", new PingHandler(this));

      // add handler to HttpServer
      componentContext.addHandler(new PathDispatcherHandler(m));
    }


    String path = getResourcePath();
    addResourceHandler(path, webserver);
  }

  /**
   * adds a servlet.
   *
   * @param webserver   the server to add the servlet to
   * @param url         the url link
   * @param servletClass the servlet class
   */
  protected void addServlet(Server webserver, String url, String servletClass) {
    ServletHttpContext context = (ServletHttpContext) webserver.getContext("/" + getComponentName());
    try {
      ServletHolder holder = context.addServlet(url, servletClass);
      holder.getServletContext().setAttribute("pico", getModuleLoader());
      holder.start();
      Loggers.WEBSERVER.debug("Added servlet to context:" + context.getContextPath() + " url=" + url + " servletClass=" + servletClass);
    } catch (Exception e) {
      Loggers.WEBSERVER.severe("Failed to add servlet to context:" + context.getContextPath() + " url=" + url + " servletClass=" + servletClass, e);
    }
  }

  private void createSecurityHandler() {
    PropertiesUtil props = getModule().getModuleProperties();
    boolean requiresAuthentication = requiresAuthentication();
    int requiredProtection = requiresAuthentication ? requiredPrivileges() : 0;

    securityHandler = getSecurityHandler(getModuleLoader(), props, requiresAuthentication, requiredProtection);

    // add security handler to context
    componentContext.addHandler(securityHandler);
    Loggers.WEBSERVER.debug("added context \"" + componentContext.getContextPath() + "\" with security \"" + securityHandler + "\" + (" + getClass().getName() + ")");
  }

  protected static SimpleSecurityHandler getSecurityHandler(ModuleLoader moduleLoader, PropertiesUtil props, boolean requiresAuthentication, int requiredProtection) {
    SimpleSecurityHandler securityHandler;
    SecurityHandlerFactory protectionFactory = (SecurityHandlerFactory) moduleLoader.getComponentInstanceOfType(SecurityHandlerFactory.class);

    if (protectionFactory != null) {
      securityHandler = protectionFactory.createSecurityHandler(props, requiresAuthentication, requiredProtection, moduleLoader);
    } else {
      InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.WEBSERVER, "no security protection factory").severe("No SecurityHandlerFactory exists, SimpleSecurity will be used, BAC integration will not work.");
      securityHandler = new SimpleSecurityHandler(props, requiresAuthentication, requiredProtection, moduleLoader);
    }
    return securityHandler;
  }


  /**
   * Adds a resource handler to the context.
   *
   * @param resourcePath the path
   * @param webserver the server holding the context
   */
  protected void addResourceHandler(String resourcePath, Server webserver) {
    if (resourcePath != null) {
      if (!selfManagedResourceHandler()) {
        ensureValidContext(webserver);
        HttpHandler resourceHandler = createResourceHandler();
        componentContext.addHandler(resourceHandler);
      }

      componentContext.setResourceBase(resourcePath);
      componentContext.setMimeMapping("xml", "text/xml");
      componentContext.setMimeMapping("xsl", "text/xml");
      componentContext.setMimeMapping("html", "text/html");
      componentContext.setMimeMapping("txt", "text/plain");
      componentContext.setMimeMapping("jnlp", "application/x-java-jnlp-file");
    }
  }

  /**
   * Creates a resource handler
   *
   * @return A resource handler
   *  subclasses can override this
   */
  protected HttpHandler createResourceHandler() {
    ResourceHandler handler = new ResourceHandler();
    handler.setAcceptRanges(true);
    handler.setDirAllowed(false);
    handler.setAllowedMethods(new String[] {"GET", "POST"});
    return handler;
  }

  /**
   * Indicates whether the component adds its own resource handler.
   *
   * @return True if the component manages the resource handler, false to have a default resource handler added.
   */
  protected boolean selfManagedResourceHandler() {
    return false;
  }

  /**
   * Tests that the module is alive.
   */
  public void ping() {
  }

  /**
   * Sends a Redirect with a message to the user.
   *
   * @param url  URL to redirect the user to
   * @param body message to be sent to the user
   * @param resp the response being used
   * @throws IOException if the response fails
   */
  public static void sendRedirect(String url, String body, HttpResponse resp) throws IOException {
    resp.setField("Location", url);
    sendResponse(HttpResponse.__302_Moved_Temporarily, body, resp);
  }

  /**
   * Sends a text response to the user.
   *
   * @param body the text content
   * @param resp the response being used
   * @throws IOException if the response fails
   */
  public static void sendTextResponse(String body, HttpResponse resp) throws IOException {
    resp.setField("content-type", "text/plain");
    sendResponse(body, resp);

  }

  /**
   * Sends a text response to the user.
   *
   * @param responseCode the value of the response code (success/failure)
   * @param body         the text content
   * @param resp         the response being used
   * @throws IOException if the response fails
   */
  public static void sendTextResponse(int responseCode, String body, HttpResponse resp) throws IOException {
    resp.setField("content-type", "text/plain");
    sendResponse(responseCode, body, resp);
  }


  /**
   * Sends an HTML response to the user.
   *
   * @param responseCode the status code (HttpResponse.__xxx constant)
   * @param body         the HTML content
   * @param response     the response being used
   * @throws IOException if the response fails
   */
  public static void sendHTMLResponse(int responseCode, String body, HttpResponse response) throws IOException {
    response.setField("content-type", "text/HTML; charset=UTF-8");
    sendResponse(responseCode, body, response);
  }

  /**
   * Sends an HTML response to the user.
   *
   * @param body the HTML content
   * @param resp the response being used
   * @throws IOException if the response fails
   */
  public static void sendHTMLResponse(String body, HttpResponse resp) throws IOException {
    sendHTMLResponse(HttpResponse.__200_OK, body, resp);
  }

  /**
   * Sends a serialized object.
   *
   * @param object the object to be serialized
   * @param response the response to be sent
   * @throws IOException if the response fails
   */
  public static void sendSerializedObjectResponse(Serializable object, HttpResponse response) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    sendSerializedObjectResponse(object, out, response);
  }

  /**
   * Sends a serialized object.
   *
   * If the request indicates that the client can handle compression, the result will be compressed.
   * @param object the object to be serialized
   * @param request the request to check the compression-accept header
   * @param response the response to be sent
   * @throws IOException if the response fails
   */
  public static void sendCompressibleSerializedObjectResponse(Serializable object, HttpRequest request, HttpResponse response) throws IOException {
    String acceptEncoding = request.getField("Accept-Encoding");
    boolean acceptsGzip = (acceptEncoding != null) && (acceptEncoding.indexOf("gzip") != -1);
    OutputStream os = response.getOutputStream();

    if (acceptsGzip) {
      response.setField("Content-Encoding", "gzip");
      os = new GZIPOutputStream(os);
    }

    ObjectOutputStream out = new ObjectOutputStream(os);
    sendSerializedObjectResponse(object, out, response);
  }

  /**
   * Process the serialized object send.
   *  
   * @param object the object to be serialized
   * @param out the output stream
   * @param response the response object
   * @throws IOException if the response fails
   */
  public static void sendSerializedObjectResponse(Serializable object, ObjectOutputStream out, HttpResponse response)
      throws IOException {
    response.setField("content-type", MIME_JAVA_SERIALIZATION);
    out.writeObject(object);
    out.flush();
    out.close();
    response.commit();
  }

  /**
   * Sends a xml response.
   * @param body the xml document
   * @param response the response to be sent
   * @throws IOException if the response fails
   */
  public static void sendXMLResponse(String body, HttpResponse response) throws IOException {
    response.setField("content-type", "text/xml");
    sendResponse(body, response);
  }

  /**
   * Sends a response.
   * @param body the response body
   * @param response the response to be sent
   * @throws IOException if the response fails
   */
  public static void sendResponse(String body, HttpResponse response) throws IOException {
    sendResponse(HttpResponse.__200_OK, body, response);
  }


  public static void sendResponse(int responseCode, String body, HttpResponse response) throws IOException {
    byte[] bytes = StringByteEncoder.getUtf8Bytes(body);
    sendResponse(responseCode, bytes, response);
  }

  public static void sendResponse(byte[] body, HttpResponse response) throws IOException {
    sendResponse(HttpResponse.__200_OK, body, response);
  }

  public static void sendResponse(int responseCode, byte[] body, HttpResponse response) throws IOException {
    //first let's set the response code
    response.setStatus(responseCode);

    //then let's write the result
    if (body == null) {
      response.setContentLength(0);
    } else {
      response.setContentLength(body.length);
      response.getOutputStream().write(body);
      response.getOutputStream().flush();
    }

    //finally, let's finish up
    response.getHttpRequest().setHandled(true);
    response.commit();
  }

  /**
   * Sends an error response with http code = 200
   *
   * @param errors  a List of Exceptions, or the List may contain "toString()" classes of whatever the errors are
   * @param response the response to send
   * @throws IOException if the response fails
   */
  public static void sendErrorResponse(List errors, HttpResponse response) throws IOException {
    sendErrorResponse(HttpResponse.__200_OK, errors, response);
  }

  /**
   * Sends an error response with the assigned message and response code.
   *
   * @param errors  a List of Exceptions, or the List may contain "toString()" classes of whatever the errors are
   * @param response  the response to send
   * @param responseCode the responseCode of the message
   */
  public static void sendErrorResponse(int responseCode, List errors, HttpResponse response) throws IOException {
    StringBuffer buf = new StringBuffer("failure");
    Iterator iter = errors.iterator();
    if (errors.size() > 1) {
      buf.append("s:");
    } else {
      buf.append(":");
    }
    while (iter.hasNext()) {
      Object error = iter.next();
      buf.append("\n\t");
      if (error instanceof Exception) {
        buf.append(((Exception) error).getMessage());
      } else {
        buf.append(error);
      }
    }
    sendTextResponse(responseCode, buf.toString(), response);
  }

  /**
   * dump parameters, for debugging
   *
   * @param request the request to be dumped
   */
  private void dumpParameters(HttpRequest request) {
    Iterator params = request.getParameterStringArrayMap().entrySet().iterator();
    while (params.hasNext()) {
      Map.Entry entry = (Map.Entry) params.next();
      System.out.print(entry.getKey() + ": ");
      Object[] values = (Object[]) entry.getValue();
      for (int i = 0; i < values.length; i++) {
        System.out.print("\"");
        System.out.print(values[i]);
        if (i + 1 < values.length) {
          System.out.print("\", ");
        } else {
          System.out.print("\"");
        }
      }
      System.out.println();
    }
  }


  protected Object getModuleObject(Class type) {
    return getModule().getObjectByType(type);
  }

  public static byte[] serializeObject(Serializable object) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(object);
    return baos.toByteArray();
  }


  public SimpleSecurityHandler getSecurityHandler() {
    return securityHandler;
  }

  /**
   * This method specifies whether the implementation requires authentication.
   *
   * @return True if the implementation requires authentication, false otherwise.
   */
  protected abstract boolean requiresAuthentication();

  /**
   * This method specifies the privileges required for access to the module.
   *
   * @return The privileges required for access to the module.
   */
  protected abstract int requiredPrivileges();
}
