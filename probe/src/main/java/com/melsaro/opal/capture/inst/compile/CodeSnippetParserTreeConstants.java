/*
 * Numbers each parse-tree node kind from zero and keeps a printable name for each, so a node's
 * kind value can index jjtNodeName directly.
 */
package com.melsaro.opal.capture.inst.compile;

public interface CodeSnippetParserTreeConstants
{
    public int JJTCOMPILE = 0;
    public int JJTLINEOFCODE = 1;
    public int JJTVOID = 2;
    public int JJTCONCATENATION = 3;
    public int JJTMETHODCALL = 4;
    public int JJTMETHODNAME = 5;
    public int JJTASSIGNMENT = 6;
    public int JJTOBJECTREFERENCE = 7;
    public int JJTINTCONSTANT = 8;
    public int JJTSTRINGCONSTANT = 9;
    public int JJTNULLCONSTANT = 10;
    public int JJTTRUECONSTANT = 11;
    public int JJTFALSECONSTANT = 12;


    /**
     * Entries must stay in the same order as the constants above; for example, JJTMETHODCALL = 4
     * reads "MethodCall".
     */
    public String[] jjtNodeName = {
        "compile",
        "LineOfCode",
        "void",
        "Concatenation",
        "MethodCall",
        "MethodName",
        "Assignment",
        "ObjectReference",
        "IntConstant",
        "StringConstant",
        "NullConstant",
        "TrueConstant",
        "FalseConstant",
    };
}
