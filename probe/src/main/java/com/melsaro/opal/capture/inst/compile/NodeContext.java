package com.melsaro.opal.capture.inst.compile;

/**
 * This class is responsible for tracking SimpleNode objects.  It is used
 * to keep track of state per node for the compiler.
 *
 */
class NodeContext
{
    final SimpleNode node;
    int childIndex = 0;

    public boolean hasNext()
    {
        // Skip over null entries!
        while (childIndex < node.jjtGetNumChildren())
        {
            if (node.jjtGetChild(childIndex) != null)
            {
                return true;
            }

            ++childIndex;
        }

        return false;
    }

    public SimpleNode next()
    {
        return (SimpleNode)node.jjtGetChild(childIndex++);
    }

    public NodeContext(SimpleNode node)
    {
        this.node = node;
    }
}
