/*
 * Adds stack-style push, pop and peek to an ArrayList, with the top of the stack at the last
 * index.
 */
package com.melsaro.opal.capture.inst.compile;

import java.util.ArrayList;

/**
 * Adapt an ArrayList used for a Stack to the java.util.Stack interface.
 *
 */
public class ListStack extends ArrayList
{
    public boolean empty()
    {
        return size() == 0;
    }

    public Object peek()
    {
        return peek(1);
    }

    /**
     * x counts down from the top, so peek(1) is the last element; an x larger than the size
     * returns null instead of throwing.
     */
    public Object peek(int x)
    {
        if ((size() - x) >= 0)
        {
            return super.get(size() - x);
        }
        else
        {
            return null;
        }
    }

    public Object pop()
    {
        // Unlike peek, popping an empty stack throws, because remove(-1) is out of range.
        return super.remove(size() - 1);
    }

    public Object push(Object o)
    {
        super.add(o);

        return o;
    }
}
