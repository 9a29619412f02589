/*
 * Keeps values under each expression's string value and lists the regular-expression keys
 * separately in an ExpressionList. A lookup first tries the exact string, then asks that list for
 * a pattern matching the key and uses the pattern string as the map key. Lookups by plain String
 * throw, so callers must supply the Regex used for matching.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.util.Regex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExpressionMap
	extends HashMap
{
	private ExpressionList regularExpressions = new ExpressionList();

	public ExpressionMap()
	{
		super();
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer(super.toString());
		ret.append("\n[regexp keys: ");
		ret.append(this.regularExpressions);
		ret.append("]");
		return ret.toString();
	}

	public void addRegularExpression(String expression)
	{
		this.regularExpressions.add(expression);
	}

	/**
	 * The value goes under getValue(); only regex expressions are also added to the pattern list,
	 * which is what lets later lookups reach this entry by matching.
	 */
	public Object put(Expression anExpression, Object data)
	{
		Object ret = super.put(anExpression.getValue(), data);
		if (anExpression.isRegex())
		{
			this.regularExpressions.add(anExpression);
		}
		return ret;
	}

	public Object put(Object anExpression, Object data)
	{
		if (anExpression instanceof Expression)
		{
			return put((Expression)anExpression, data);
		}
		else
		{
			return super.put(anExpression, data);
		}
	}

	public boolean containsKey(String key)
	{
		throw new UnsupportedOperationException("Must use containsKey(String,Regex)");
	}

	public boolean containsKey(String key, Regex regex)
	{
		if (super.containsKey(key))
		{
			return true;
		}
		else
		{
			key = this.regularExpressions.getFirstMatch(key, regex);
			if (key != null)
			{
				return true;
			}
		}
		return false;
	}

	public Object getExact(Expression anExpression)
	{
		return super.get(anExpression.getValue());
	}

	public Object getExact(String anExpression)
	{
		return super.get(anExpression);
	}

	public Object get(String key)
	{
		throw new UnsupportedOperationException("Must use get(String,Regex)");
	}

	/**
	 * An exact hit wins; otherwise the first matching pattern string becomes the map key, and null
	 * comes back when neither finds a value.
	 */
	public Object get(String key, Regex regex)
	{
		Object ret = super.get(key);
		if (ret == null)
		{
			key = this.regularExpressions.getFirstMatch(key, regex);
			if (key != null)
			{
				ret = super.get(key);
			}
		}
		return ret;
	}

	/**
	 * The exact entry comes first, then one value per matching pattern in the order getAllMatches
	 * gives; patterns with no stored value are skipped.
	 */
	public List getAll(String key, Regex regex)
	{
		List returnList = new ArrayList();
		// First, add the map object, if there is one.
		Object ret = super.get(key);
		if (ret != null)
		{
			returnList.add(ret);
		}

		// Second, loop through all the regular expression matches.
		List keys = this.regularExpressions.getAllMatches(key, regex);
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			key = (String)i.next();
			ret = super.get(key);
			if (ret != null)
			{
				returnList.add(ret);
			}
		}

		return returnList;
	}

	public String getMatchingKey(String key, Regex regex)
	{
		// Unlike get, the exact map is not consulted here: a matching pattern wins, and the key
		// comes back unchanged when none matches.
		String ret = this.regularExpressions.getFirstMatch(key, regex);
		if (ret != null)
		{
			return ret;
		}
		return key;
	}
}
