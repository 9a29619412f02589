/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package com.melsaro.opal.capture.inst.compile;

public class ASTLineOfCode extends SimpleNode {
  public ASTLineOfCode(int id) {
    super(id);
  }

  public ASTLineOfCode(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
