/*
 * Renders one class from the ClassMap as an HTML page. The page shows the superclass, the
 * implemented interfaces, and each method together with the methods it calls. It ends with a form
 * that posts the class name to InstrumentClassServlet's key so that all of the class's methods can
 * be instrumented. Class names are turned into links through the base class's appendClassName.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.opal.capture.inst.CalledMethodDetail;
import com.melsaro.opal.capture.inst.ClassDetail;
import com.melsaro.opal.capture.inst.ClassMap;
import com.melsaro.opal.capture.inst.MethodDetail;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * This servlet shows the details of a single class: its superclass,
 * implemented interfaces, methods and the methods they call, along with
 * a form to instrument all of its methods.
 */
public class ShowClassServlet extends AbstractInstrServlet
{
  public static final String KEY="showClass";

  public void handle(String pathInContext, String pathParams,
                     HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    final ClassMap cm = getClassMap(response);

    String classname = request.getParameter("name");
    if (classname == null)
    {
      AbstractWebServerModule.sendTextResponse("name parameter must be provided", response);
      return;
    }

    StringBuffer sb = new StringBuffer(16000);

    sb.append("<html><head><title>Class ");
    sb.append(CodeSnippetKeyServlet.escapeHtml(classname));
    sb.append("</title></head><body>");
    sb.append(getClassMapHeader());
    sb.append("<ul>\n");

    // An unknown class still gets status 200, with a "not found" page instead of an error status.
    ClassDetail cd = cm.getClassDetail(classname);
    if (cd == null)
    {
      sb.append("Class ");
      sb.append(CodeSnippetKeyServlet.escapeHtml(classname));
      sb.append(" not found</ul></body></html>");
      AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, sb.toString(), response);
      return;
    }

    sb.append("<b>Superclass</b>: ");
    String scn = cd.getSuperClassName();
    if (scn == null)
    {
      // A missing superclass name is shown as java.lang.Object.
      scn="java.lang.Object";
    }
    appendClassName(sb, scn);
    sb.append("<br>");
    sb.append("<b>Implemented interfaces</b>:");
    // When the class has no interface array, the label is printed with no names after it.
    appendAllClassNames(cd.getInterfaces(), sb);
    sb.append("<br>");
    sb.append("<b>Methods</b>:<ul>");
    // A null method map prints "none", while an empty map prints an empty list. Methods appear in
    // the map's iteration order.
    final Map m=cd.getMethodDetails();
    if (m != null)
    {
      final Iterator it=m.values().iterator();
      while (it.hasNext())
      {
        final MethodDetail md=(MethodDetail) it.next();

        sb.append("<li>");
        sb.append(md.toString());

        final List calledMethods=md.getCalledMethods();
        if (calledMethods != null && !calledMethods.isEmpty())
        {
          sb.append("<ul>");
          final Iterator cmit=calledMethods.iterator();
          while (cmit.hasNext())
          {
            final CalledMethodDetail cmd=(CalledMethodDetail) cmit.next();
            // Each called method is shown as "--> owner.methodKey". The arrow is escaped so it
            // renders as text.
            sb.append("--&gt; ");
            appendClassName(sb, cmd.getOwner());
            sb.append(".");
            sb.append(cmd.getMethodKey());
            sb.append("<br>");
          }
          sb.append("</ul>");
        }
        sb.append("</li>");

      }
    }
    else
    {
      sb.append("<i>none</i>");
    }
    sb.append("</ul>");

    sb.append("<br><br>");

    // The form action is the relative key of InstrumentClassServlet, and the hidden input carries
    // the class name under the name parameter that servlet reads.
    sb.append("<form action='");
    sb.append(InstrumentClassServlet.KEY);
    sb.append("'>");

    sb.append("<input type='hidden' name='name' value='");
    sb.append(CodeSnippetKeyServlet.escapeHtml(classname));
    sb.append("'/>");
    sb.append("<input type='submit' value='Instrument All Methods'/>");

    sb.append("</form>");

    AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, sb.toString(), response);
  }

  /**
   * Each name is preceded by a space so that consecutive links stay separated and apart from the
   * label before them.
   */
  private void appendAllClassNames(String [] names, StringBuffer sb)
  {
    if (names == null)
    {
      return;
    }

    for (int i=0; i<names.length; i++)
    {
      sb.append(" ");
      appendClassName(sb, names[i]);
    }
  }
}
