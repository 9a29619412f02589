package com.melsaro.diagnostics.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides static helper methods for various common reflection activities.
 */
public class ReflectionHelper
{

    /** @return The package name for the given class */
    public static String getPackageName(Class aClass)
    {
        String className = aClass.getName();
        int dot = className.lastIndexOf('.');
        // Classes in the default package have no dot and give "".
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /** @return The name of the given class, less any package qualifiers */
    public static String getClassName(Class aClass)
    {
        String className = aClass.getName();
        int dot = className.lastIndexOf('.');
        // For example "java.util.Map" gives "Map"; a nested class keeps its "Outer$Inner" form.
        return dot < 0 ? className : className.substring(1 + dot);
    }

    /**
     * Find the constructor with the maximum number of arguments which matches
     * the given arguments.
     */
    public static List getMatchingConstructorArgs(Class constructorClass, Class[] argClass)
    {
        List argList = Arrays.asList(argClass);
        List best = Collections.EMPTY_LIST;
        ArrayList matches = new ArrayList();

        // find the constructor with the maximum number of arguments that
        // matches the given types
        Constructor[] constructors = constructorClass.getConstructors();
        for (int i = 0; i < constructors.length; i++)
        {
            matches.clear();
            Class[] parameters = constructors[i].getParameterTypes();
            // don't bother with default constructors
            if (parameters.length != 0)
            {
                // attempt arg matching
                ArrayList args = new ArrayList(argList);
                int j = 0;
                for (j = 0; j < parameters.length; j++)
                {
                    // Removes only one occurrence and compares classes by equality, so a subtype
                    // or interface implementation never matches, and a parameter type repeated in
                    // a constructor needs a separate entry for each use.
                    if (args.remove(parameters[j]))
                    {
                        matches.add(parameters[j]);
                    }
                    else
                    {
                        // the constructor didn't match
                        break;
                    }
                }
                // Reached only when the loop ran to the end without a break, meaning every
                // parameter found an argument.
                if (j >= parameters.length)
                {
                    // match of all constructor parameters
                    if (matches.size() > best.size())
                    {
                        // Copied because matches is cleared for the next constructor; the strict
                        // comparison keeps the first of equally long matches.
                        best = new ArrayList(matches);
                    }
                }
            }
        }

        return best;
    }

    /**
     * Create a new instance of the given class.  Attempt to find a constructor requiring args
     * that match one or more of the given possibleArguments; if none can be found, the default
     * constructor is used.  For now, when performing arg matching, simple class
     * matching will do; interface polymorphism will not be taken into account.  In other
     * words, if your constructor requires an interface and a class implementing the interface
     * is in the possibleArguments map, no match will occur.
     */
    public static Object newInstance(Class c, Map possibleArguments) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Class[] argTypes = (Class[]) possibleArguments.keySet().toArray(new Class[0]);

        // find the constructor with the maximum number of arguments that
        // matches the given classes
        List matching = getMatchingConstructorArgs(c, argTypes);
        // Kept in the constructor's own parameter order, so getConstructor finds that exact
        // constructor; an empty list selects the public no-arg constructor, and
        // NoSuchMethodException is thrown if it doesn't exist.
        argTypes = (Class[]) matching.toArray(new Class[matching.size()]);
        Constructor cc = c.getConstructor(argTypes);

        // populate the matching types
        Object[] args = new Object[argTypes.length];
        for (int i = 0; i < argTypes.length; i++)
        {
            // Each argument is the map value for its exact type key.
            args[i] = possibleArguments.get(argTypes[i]);
        }

        return cc.newInstance(args);
    }

    private ReflectionHelper()
    {
        // prevent direct instantiation
    }

}
