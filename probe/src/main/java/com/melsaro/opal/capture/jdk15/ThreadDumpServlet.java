/*
 * Serves an HTML thread dump that groups threads with identical stack traces under one list item.
 * handle first builds a map from each trace, held as a List, to the threads showing it. It then
 * walks that map to write the thread names in bold followed by the frames, and sends the page as a
 * 200 response through AbstractWebServerModule.
 */
package com.melsaro.opal.capture.jdk15;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.opal.capture.inst.web.AbstractInstrServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class ThreadDumpServlet extends AbstractInstrServlet {
	
	public static final String KEY = "/threaddump";
	
	public void handle(String pathInContext, String pathParams,
			HttpRequest httpRequest, HttpResponse httpResponse)
			throws HttpException, IOException {
		StringBuffer sbRet = new StringBuffer(16000);
		sbRet.append("<html><head><title>Thread Dump</title></head><body><ul>\n");
		HashMap hm = new HashMap();
		
		// group threads that share an identical stack trace
		for(Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {				
			Map.Entry entry = (Map.Entry) it.next();
			// Skips the thread serving this request, whose frames would describe this handler
			// rather than the rest of the application.
			if(entry.getKey() == Thread.currentThread()) continue;
			
			// Arrays.asList gives a List whose equals and hashCode compare element by element, so
			// two threads parked in the same frames, such as two idle pool workers, map to one
			// key; threads with empty traces all share the single empty-list key.
			List traceList = Arrays.asList((Object[])entry.getValue());
			List threadList = (List)hm.get(traceList);
			if(threadList == null) {
				threadList = new ArrayList();
				hm.put(traceList, threadList);
			}
			threadList.add(entry.getKey());
		}
		
		// Groups are not sorted; they come out in HashMap iteration order.
		for(Iterator it = hm.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			
			sbRet.append("<li><b>");
			for(Iterator it2 = ((List)entry.getValue()).iterator(); it2.hasNext();) {
				Thread t = (Thread)it2.next();
				sbRet.append(" ");
				sbRet.append(t.getName());
				sbRet.append(":<br>");
			}				
			sbRet.append("</b><ul>");												
			for(Iterator it2 = ((List)entry.getKey()).iterator(); it2.hasNext();) {
				StackTraceElement st = (StackTraceElement)it2.next();					
				appendClassName(sbRet, st.getClassName());
				sbRet.append(".");
				sbRet.append(st.getMethodName());
				sbRet.append(" (");
				// A frame without this information, such as a native method, prints the file as
				// "null" and the line as a negative number (-2 for native).
				sbRet.append(st.getFileName());
				sbRet.append(":");
				sbRet.append(st.getLineNumber());
				sbRet.append(")");
				sbRet.append("<br>");
			}
			sbRet.append("</ul></li>");
		}
		
		sbRet.append("</ul></body></html>");		
		AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, sbRet.toString(), httpResponse);
	}	
}
