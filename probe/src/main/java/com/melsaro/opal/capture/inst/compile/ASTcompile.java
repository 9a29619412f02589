/*
 * A bare parse-tree node that extends SimpleNode, not CompilerNode, and adds no code generation.
 */
package com.melsaro.opal.capture.inst.compile;

public class ASTcompile
    extends SimpleNode
{
    
    public ASTcompile(int id) {
        super(id);
    }
    
    public ASTcompile(CodeSnippetParser p, int id) {
        super(p, id);
    }

}
