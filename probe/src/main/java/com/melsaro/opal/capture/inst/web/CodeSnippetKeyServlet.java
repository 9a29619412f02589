/*
 * Serves a page where a user with the "change" privilege submits a code snippet and receives the
 * key that a points-file entry needs. The snippet is trimmed, cleaned up and compiled by
 * CodeSnippetCompiler. If it is valid, the key is the hex form of a ProfileChecksum over "A-" plus
 * the compiled code string, and the code is reformatted for display. The page shows the submitted
 * code in an editable textarea and either the parse errors or a ready-to-paste "code-key"/"code"
 * section in a read-only one. All user-supplied text passes through escapeHtml before it enters
 * the markup.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.ProfileChecksum;
import com.melsaro.opal.capture.inst.compile.CodeSnippetCompiler;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class CodeSnippetKeyServlet extends AbstractInstrServlet
{

    /**
     * Also used as the label of the key line in the generated point section.
     */
    public static final String KEY = "code-key";

    public CodeSnippetKeyServlet()
    {
    }

    @Override
	public void handle(String pathInContext, String pathParams, HttpRequest request,
                       HttpResponse response)
        throws HttpException, IOException
    {
        // check privileges
        if(!SimpleSecurityHandler.verifyPrivileges(request, response,
            new String[]{"change"}, false))
            return;
        // start outputting the html page
        StringBuffer html = new StringBuffer(HtmlHelper.startHtml());
        html.append("<br><br>");
        html.append("This page provides you with the ability to validate a ");
        html.append("snippet of code for use in the probe's points file, as ");
        html.append("well as generate the required secure code-key.");
        html.append("<br><br>");
        html.append("If a point's code does not match its key, the probe will ");
        html.append("refuse to use that code during instrumentation.");
        html.append("<hr>");
        // extract and clean-up input code
        String code = request.getParameter("code");
        // getParameter yields null when the form was not submitted, so trimming is guarded.
        if(code != null)
            code = code.trim();
        // calculate key
        String keyValue = "";
        CodeSnippetCompiler compiler = null;
        StringBuffer parseErrors = new StringBuffer();
        // Blank input is never compiled, which leaves compiler null; the result branches below
        // treat that like invalid code.
        if(code != null && code.length() != 0)
        {
            // Cleanup happens before compilation, so the key covers the cleaned string rather than
            // the raw input.
            code = CodeSnippetCompiler.cleanupCodeString(code);
            compiler = new CodeSnippetCompiler(code, parseErrors);
            if(compiler.isValid())
            {
                ProfileChecksum codeKey = new ProfileChecksum();
                codeKey.update("A-" + compiler.getCodeString());
                // Long.toHexString prints the value without a sign, for example 255 as "ff", and a
                // negative checksum as its 16-digit two's-complement form.
                keyValue = Long.toHexString(codeKey.getValue());
                // reformat code
                code = CodeSnippetCompiler.formatCodeString(compiler.getCodeString());
            }
        }
        else
        {
            // Without this, escapeHtml(null) would return null and the textarea would show the
            // text "null".
            code = "";
        }
        // output the page controls
        html.append("<form name='get_code_snippet' action='' method='POST'>");
        html.append("Input your code snippet:").append("<br><br>");
        html.append("<textarea name='code' rows='10' cols='80' ");
        html.append("style='font-size: 10px; font-family: monospace'>");
        html.append(escapeHtml(code));
        html.append("</textarea>");
        html.append("<br>");
        html.append("<input type='submit' value='Submit'>");
        html.append("<hr>");
        html.append("Resulting point section: ");
        html.append("<textarea readonly='true' rows='10' cols='80' ");
        html.append("style='font-size: 10px; font-family: monospace'>");
        // output the possible results
        if(compiler == null || !compiler.isValid())
        {
            // With no input, parseErrors is still empty, so this textarea is left blank.
            html.append(escapeHtml(parseErrors.toString()));
        }
        else
        {
            // Produces lines such as "code-key = ff" followed by "code     = " and the formatted
            // snippet.
            html.append(KEY).append(" = ").append(keyValue).append("\n");
            html.append("code").append("     = ");
            html.append(escapeHtml(code));
        }
        html.append("</textarea>");
        html.append("</form>");
        // The paste hint appears only when a key was produced.
        if(compiler != null && compiler.isValid())
        {
            html.append("Cut & Paste this section directly into the points file.");
            html.append("<br>");
        }        
        // end the document
        html.append(HtmlHelper.endHtml());
        String htmlResponse = html.toString();
        AbstractWebServerModule.sendHTMLResponse(htmlResponse, response);
    }

    // escapes user-supplied text so it cannot break out of the surrounding markup
    static String escapeHtml(String text)
    {
        // Null is passed through unchanged, so callers must not rely on getting a string back.
        if(text == null)
            return null;
        // The initial capacity fits unescaped text; the buffer grows as entities are added.
        StringBuffer escaped = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A single pass handles each input character once, so "&lt;" in the input becomes
            // "&amp;lt;" and "a<b" becomes "a&lt;b".
            switch(c)
            {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            // Single quotes are escaped too, because the page's own attributes are quoted with
            // them.
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
