package com.melsaro.opal.capture.inst.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

/**
 * The code-snippet grammar: the tree shapes CodeSnippetCompiler's nodes expect
 * (right-nested concatenation after its left operand, the target of a call or an
 * assignment kept out of the children, chained calls, casts, static fields, string
 * escapes, lines) and the refusal of a snippet that does not parse.
 */
public class CodeSnippetParserTest {

    /** The tree of a snippet: Name[value](children) per node, lines separated by " | ". */
    private static String parse(String code) throws Exception {
        SimpleNode root = new CodeSnippetParser(new StringReader(code)).compile();
        assertTrue(root instanceof ASTcompile);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < root.jjtGetNumChildren(); i++) {
            sb.append(i > 0 ? " | " : "").append(shape(root.jjtGetChild(i)));
        }
        return sb.toString();
    }

    private static String shape(Node node) {
        SimpleNode n = (SimpleNode) node;
        StringBuffer sb = new StringBuffer(n.getClass().getName().substring(n.getClass().getName().lastIndexOf(".AST") + 4));
        if (n instanceof ASTObjectReference) {
            ASTObjectReference ref = (ASTObjectReference) n;
            sb.append('[').append(ref.variable ? "#" : "").append(ref.val).append(ref.staticField == null ? "" : "." + ref.staticField)
              .append(ref.castedToType == null ? "" : " as " + ref.castedToType).append(']');
        } else if (n instanceof ASTMethodName) {
            ASTMethodName m = (ASTMethodName) n;
            sb.append('[').append(m.val).append('/').append(m.argCount).append(m.returnType == null ? "" : ":" + m.returnType)
              .append(m.chainedMethodCall ? " chained" : "").append(']');
        } else if (n instanceof ASTIntConstant) {
            sb.append('[').append(((ASTIntConstant) n).intVal).append(']');
        } else if (n.val != null) {
            sb.append('[').append(n.val).append(']');
        }
        if (n instanceof ASTMethodCall) {
            sb.append('{').append(shape(((ASTMethodCall) n).objectRef)).append('}');
        } else if (n instanceof ASTAssignment) {
            sb.append('{').append(shape(((ASTAssignment) n).objectRef)).append('}');
        }
        if (n.jjtGetNumChildren() > 0) {
            sb.append('(');
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                sb.append(i > 0 ? " " : "").append(shape(n.jjtGetChild(i)));
            }
            sb.append(')');
        }
        return sb.toString();
    }

    @Test
    public void concatenationIsRightNestedAfterItsLeftOperand() throws Exception {
        assertEquals("LineOfCode(StringConstant[a\"b\n] Concatenation(ObjectReference[#arg1] Concatenation(IntConstant[-3])))",
            parse("\"a\\\"b\\n\" + #arg1 + -3"));
    }

    @Test
    public void callsKeepTheirTargetOutOfTheChildrenAndChainFurtherCalls() throws Exception {
        assertEquals("LineOfCode(MethodCall{ObjectReference[#callee]}(MethodName[getName/0 chained](MethodName[length/0])))",
            parse("#callee.getName().length()"));
        assertEquals("LineOfCode(MethodCall{ObjectReference[java.lang.System]}(MethodName[setProperty/2](StringConstant[k] "
            + "ObjectReference[#arg1] Concatenation(StringConstant[!]))))",
            parse("java.lang.System.setProperty(\"k\", #arg1 + \"!\")"));
        assertEquals("LineOfCode(MethodCall{ObjectReference[a.B.list]}(MethodName[get/1:java.lang.String](IntConstant[0])))",
            parse("a.B.list.get(0):java.lang.String"));
    }

    @Test
    public void assignmentsCastsAndLines() throws Exception {
        assertEquals("LineOfCode(Assignment{ObjectReference[#s]}(ObjectReference[#arg2 as java.lang.String])) | LineOfCode "
            + "| LineOfCode(ObjectReference[#s] Concatenation(NullConstant Concatenation(TrueConstant)))",
            parse("#s = (java.lang.String) #arg2;\n#s + (null) + true"));
    }

    @Test
    public void aSnippetThatDoesNotParseIsRefused() {
        StringBuffer errors = new StringBuffer();
        assertFalse(new CodeSnippetCompiler("#a + ", errors).isValid());
        assertTrue(errors.toString(), errors.toString().startsWith("Failed to parse code snippet"));
        // a points-file value continued over lines is one line of code per line
        assertTrue(new CodeSnippetCompiler(CodeSnippetCompiler.cleanupCodeString("#s = #arg1\\\n#s + \"!\""), null).isValid());
    }
}
