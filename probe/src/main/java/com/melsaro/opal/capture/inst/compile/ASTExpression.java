/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package com.melsaro.opal.capture.inst.compile;

public class ASTExpression extends SimpleNode {
  public ASTExpression(int id) {
    super(id);
  }

  public ASTExpression(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
