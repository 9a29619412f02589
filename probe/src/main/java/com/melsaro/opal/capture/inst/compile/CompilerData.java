/*
 * Holds the state shared by node callbacks during one compile: a stack of node contexts being
 * walked, a stack of operand types mirroring the generated stack, and a reference map.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.Type;

import java.util.HashMap;
import java.util.Map;

/** 
 * A data structure and convenience functions for the code compiler.
 *
 */
final class CompilerData
{
    final ListStack nodeStack = new ListStack();
    final ListStack operandStack = new ListStack();
    final Map objectReferences = new HashMap();

    public NodeContext getPreviousNode()
    {
        if (nodeStack.isEmpty())
        {
            // When no node context has been pushed, this returns null rather than failing.
            return null;
        }

        return (NodeContext)nodeStack.peek();
    }

    public void pushOperand(Type type)
    {
        operandStack.push(new Operand(type));
    }
}
