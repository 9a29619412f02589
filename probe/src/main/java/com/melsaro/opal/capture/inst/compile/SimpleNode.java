package com.melsaro.opal.capture.inst.compile;

/**
 * The base node of the code-snippet syntax tree (JJTree's SimpleNode), with the token image
 * of identifiers, method names and string constants in {@link #val}.
 */
public class SimpleNode implements Node {

  protected Node parent;
  protected Node[] children;
  protected int id;
  protected CodeSnippetParser parser;

  /** identifier, method name or unquoted string of this node */
  public String val;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(CodeSnippetParser p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    return (children == null) ? 0 : children.length;
  }

  public int getId() {
    return id;
  }

  public String toString() {
    return CodeSnippetParserTreeConstants.jjtNodeName[id];
  }

  public String toString(String prefix) { return prefix + toString(); }

  public void dump(String prefix) {
    System.out.println(toString(prefix));
    for (int i = 0; i < jjtGetNumChildren(); ++i) {
      SimpleNode n = (SimpleNode)children[i];
      if (n != null) {
        n.dump(prefix + " ");
      }
    }
  }
}
