/*
 * Holds up to three optional pattern lists read from a profile section: include, exclude and
 * exclude-tree. It decides whether a class/method signature is in scope. A null list means no
 * restriction. isInScope checks only the include and exclude lists. The exclude-tree list takes
 * part in equality, isScoped, printing and copying.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.util.Regex;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ScopeData 
{
    /**
     * A null list on either side counts as a match for that field. For example, a scope with no
     * include list equals one whose include list holds any pattern, as long as the other two
     * fields also agree.
     */
    public boolean equals(Object ob)
    {
        if (ob instanceof ScopeData)
        {
        	ScopeData oScope = (ScopeData)ob;
            if (    (    (oScope.scope == scope) ||
                         (oScope.scope == null) ||
                         (scope == null) ||
                         (oScope.scope.equals(scope)) ) 
                    &&
                    (    (oScope.ignoreScope == ignoreScope) ||
                         (oScope.ignoreScope == null) ||
                         (ignoreScope == null) ||
                         (oScope.ignoreScope.equals(ignoreScope)) ) 
                    &&
                    (    (oScope.ignoreTreeScope == ignoreTreeScope) ||
                         (oScope.ignoreTreeScope == null) ||
                         (ignoreTreeScope == null) ||
                         (oScope.ignoreTreeScope.equals(ignoreTreeScope)) ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

	/**
	 * Single-element list returned by iterator() when there is no include list, so callers still
	 * get one key to iterate.
	 */
	private static List NO_SCOPE_LIST = Arrays.asList(new Object[] {InstrumentationControl.NO_SCOPE_KEY});
	
	private ExpressionList scope;
	private ExpressionList ignoreScope;
	private ExpressionList ignoreTreeScope;
    
    /**
     * An absent value, an empty string and ".*" all give null, meaning unrestricted. For example,
     * scope=".*" adds no include filter.
     */
    private ExpressionList getScopeList(String inName, String inScope, ProfileReader inSettings)
    {
        ExpressionList result = null;
        String scopesString = inSettings.getProfileString(inName,inScope,"");
        if ((scopesString != null)&&(!scopesString.equals(".*"))&&(scopesString.length() > 0))
        {
            result = new ExpressionList(scopesString);
        }
        return result;
    }

    public String toString()
    {
    	return _toString("", "\n");
    }
    
    /**
     * Each present list is labelled and indented by inOffset, and its entries are nested two
     * spaces deeper.
     */
    public String _toString(String inOffset, String inDelimitor)
    {
        StringBuffer result = new StringBuffer();
        if (scope != null)
        {
            result.append(inOffset);
            result.append("include : ");
            result.append(scope._toString(inOffset + "  ", inDelimitor));
        }
        if (ignoreScope != null)
        {
            result.append(inOffset);
            result.append("exclude : ");
            result.append(ignoreScope._toString(inOffset + "  ", inDelimitor));
        }
        if (ignoreTreeScope != null)
        {
            result.append(inOffset);
            result.append("exclude tree: ");
            result.append(ignoreTreeScope._toString(inOffset + "  ", inDelimitor));
        }
        return result.toString();
    }

    /**
     * Creates the exclude list on first use, so afterwards isScoped() returns true.
     */
    public void addIgnoreScope(String inToIgnore)
    {
        if (ignoreScope == null)
        {
            ignoreScope = new ExpressionList();
        }
        ignoreScope.add(inToIgnore);
    }

	public boolean isScoped()
	{
		return ((scope != null) || (ignoreScope != null) || (ignoreTreeScope != null));
	}
	
	/**
	 * Starts from true and only ever clears it. It fails when an include list exists and nothing
	 * in it matches, or when any exclude pattern matches. The exclude-tree list is not consulted
	 * here.
	 */
	public boolean isInScope(String inClassMethodSignature, Regex inMatcher)
	{
		boolean result = true;
		if (scope != null)
		{
			if (!scope.containsMatch(inClassMethodSignature, inMatcher))
			{
				result = false;
			}
		}
		if (ignoreScope != null)
		{
			if (ignoreScope.containsMatch(inClassMethodSignature, inMatcher))
			{
				result = false;
			}
		}
		return result;
	}

	public Iterator iterator()
	{
		if (scope == null)
		{
			return NO_SCOPE_LIST.iterator();
		}
		return scope.iterator();
	}

	/**
	 * Reads the keys "scope", "ignoreScope" and "ignoreTreeScope" from the profile section named
	 * inName.
	 */
	public ScopeData( String inName, ProfileReader inSettings)
	{
		scope = getScopeList(inName, "scope", inSettings);
		ignoreScope = getScopeList(inName, "ignoreScope", inSettings);
		ignoreTreeScope = getScopeList(inName, "ignoreTreeScope", inSettings);
	}
	
	/**
	 * Null lists stay null in the copy, and each non-null list is rebuilt through the
	 * ExpressionList copy constructor.
	 */
	public ScopeData(ScopeData inScopeData)
	{
	    if (inScopeData.scope != null) scope = new ExpressionList(inScopeData.scope);
	    if (inScopeData.ignoreScope != null) ignoreScope = new ExpressionList(inScopeData.ignoreScope);
	    if (inScopeData.ignoreTreeScope != null) ignoreTreeScope = new ExpressionList(inScopeData.ignoreTreeScope);
	}

}
