package com.melsaro.opal.capture.inst.compile;

/**
 * This class is responsible for tracking SimpleNode objects.  It is used
 * to keep track of state per node for the compiler.
 *
 */
class NodeContext
{
    final SimpleNode node;
    int i = 0;

    public boolean hasNext()
    {
        // Skip over null entries!
        while (i < node.jjtGetNumChildren())
        {
            if (node.jjtGetChild(i) != null)
            {
                return true;
            }

            ++i;
        }

        return false;
    }

    public SimpleNode next()
    {
        return (SimpleNode)node.jjtGetChild(i++);
    }

    public NodeContext(SimpleNode node)
    {
        this.node = node;
    }
}
