/*
 * Defines a catch-all instrumentation point for one class named in the request, then re-runs
 * instrumentation for that class name, and reports each step as an HTML page. handle first checks
 * privileges and obtains the class instrumenter and instrumentation control from the base servlet.
 * It then builds a point definition as profile-format text, parses it with ProfileReader and
 * registers it through InstrumentationPointFactory.definePoint. Finally it asks the re-instrument
 * control to apply the new point to matching classes. ShowClassServlet's "Instrument All Methods"
 * form submits to this servlet's KEY.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.inst.ClassInstrumenter;
import com.melsaro.opal.capture.inst.InstrumentationControl;
import com.melsaro.opal.capture.inst.InstrumentationPointFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Allows users to instrument an arbitrary set of classes dynamically.
 */
public class InstrumentClassServlet extends AbstractInstrServlet
{
  public static final String KEY="instrumentClass";

  private final AbstractWebServerModule webserverModule;

  public void handle(String pathInContext, String pathParams,
                     HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    // Privilege level 4 is required. When the check fails, handle stops here and writes nothing
    // further itself.
    if (!webserverModule.getSecurityHandler().requirePrivileges(4, request, response))
    {
      return;
    }

    final ClassInstrumenter ci = getClassInstrumenter();
    // Without the instrumenter or the control there is nothing to define or re-run, so the request
    // ends here with no page written by this method.
    if (ci == null)
    {
      return;
    }
    final InstrumentationControl ic = getInstrumentationControl();
    if (ic == null)
    {
      return;
    }

    final String classname = request.getParameter("name");
    if (classname == null)
    {
      AbstractWebServerModule.sendTextResponse("name parameter must be provided", response);
      return;
    }

    // The capacity is only an initial size; the page can grow past it.
    StringBuffer sb = new StringBuffer(16000);

    sb.append("<html><head><title>Instrumenting ");
    sb.append(CodeSnippetKeyServlet.escapeHtml(classname));
    sb.append("...</title></head><body>");
    sb.append(":<ul>\n");

    // Every request defines its point under the same fixed name, MyPoint.
    final String pointName="MyPoint";
    // For name=com.example.Foo the text reads "[MyPoint]" and then "class = com.example.Foo",
    // followed by the fixed method, signature, deep_mode and layer lines. The blank line at the
    // end closes the section.
    final String pointDef="[" + pointName + "]\n" +
                          "class      = " + classname + "\n" +
                           "method     = !.*\n" +
                           "signature  = !.*\n" +
                           "deep_mode  = soft\n" +
                           "layer   = MyPoint\n" +
                           "\n";

    sb.append("Point Definition:<br><ul><pre>");
    sb.append(CodeSnippetKeyServlet.escapeHtml(pointDef));
    sb.append("</pre></ul><br><br>");

    // The definition is wrapped in a reader so the same ProfileReader used for profile text can
    // parse it.
    final BufferedReader br=new BufferedReader(new StringReader(pointDef));
    final ProfileReader pr=new ProfileReader(br);

    // The point must be defined before rerunInstrumentation below, so that the re-run can take it
    // into account.
    InstrumentationPointFactory.definePoint(pointName, pr, ic);

    sb.append("Defined point okay.<br>");

    try
    {
      // A count of zero still means the plan was applied; it only means no classes matched for
      // re-instrumentation.
      final int count = ci.getReInstrumentControl().rerunInstrumentation(classname);
      if (count > 0)
      {
        sb.append("Re-instrumented ");
        sb.append(count);
        sb.append(" classes.<br>");
      }
      else
      {
        sb.append("Instrumentation plan applied - no classes found for re-instrumentation.<br>");
      }
    }
    catch (Throwable t)
    {
      // Any Throwable from the re-run is caught, and its formatted stack trace is appended to the
      // page. The response is therefore still sent with status 200.
      sb.append(ExceptionStackTraceFormatter.getExceptionString(t));
    }

    AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, sb.toString(), response);
  }

  public InstrumentClassServlet(AbstractWebServerModule webserverModule)
  {
    this.webserverModule = webserverModule;
  }
}
