/*
 * Renders every class known to the class map as a nested HTML list. It walks the package tree from
 * the root, and at each package lists its classes as links before descending into its child
 * packages.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.opal.capture.inst.ClassMap;
import com.melsaro.opal.capture.inst.IPersistedPackage;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class ClassListServlet extends AbstractInstrServlet
{

    public static final String KEY = "classList";

    public ClassListServlet()
    {
    }

    @Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
        throws HttpException, IOException
    {
        ClassMap cm = getClassMap(response);
        // Returns without writing any response when no class map component is registered.
        if(cm == null)
            return;
        StringBuffer sb = new StringBuffer(16000);
        sb.append("<html><head><title>ClassMap</title></head><body>" + getClassMapHeader() + "All classes.<ul>\n");
        IPersistedPackage pp = cm.getRootPackage();
        // Recursion starts at the root, so one call produces the whole tree.
        appendPackage(sb, pp);
        AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK,
        		sb.toString(), response);
    }

    /**
     * Recursion depth equals the nesting depth of packages. A package with classes a.X and a child
     * package b gets a list item for X, then a list item "<b>b</b>:" holding b's own listing.
     */
    private void appendPackage(StringBuffer sb, IPersistedPackage pp)
    {
        Collection childClasses = pp.getChildClassNames();
        // A null or empty class collection emits no empty list.
        boolean hasClasses = childClasses != null && !childClasses.isEmpty();
        if(hasClasses)
        {
            sb.append("<ul>");
            for(Iterator it = childClasses.iterator(); it.hasNext();)
            {
                String cn = (String)it.next();
                sb.append("<li>");
                appendClassName(sb, cn);
                sb.append("</li>");
            }

            sb.append("</ul>");
        }
        IPersistedPackage children[] = pp.getChildPackages();
        // Leaf packages stop the recursion here.
        if(children == null || children.length == 0)
            return;
        sb.append("<ul>");
        for(int i = 0; i < children.length; i++)
        {
            sb.append("<li><b>");
            sb.append(children[i].getName());
            sb.append("</b>:");
            appendPackage(sb, children[i]);
            sb.append("</li>");
        }

        sb.append("</ul>");
    }
}
