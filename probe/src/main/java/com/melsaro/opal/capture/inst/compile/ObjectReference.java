package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.Type;

/**
 * This class is used to represent an object reference within compiler
 * operand stack.
 *
 */
class ObjectReference extends Operand
{
    /**
     * Fixed at construction and carried alongside the type inherited from Operand.
     */
    final int index;

    public ObjectReference(Type type, int index)
    {
        super(type);

        this.index = index;
    }
}
