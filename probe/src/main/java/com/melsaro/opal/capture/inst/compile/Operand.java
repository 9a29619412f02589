package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.Type;

/**
 * This class is used to represent an operand within compiler operand stack.
 *
 */
class Operand
{
    final Type type;

    /**
     * Throws NullPointerException when the operand was built with a null type.
     */
    public String toString()
    {
        return type.toString();
    }

    public Operand(Type type)
    {
        this.type = type;
    }
}
