/*
 * Keeps an ordered list of Expression objects, often built from a delimited string, and reports
 * whether, which or how many of them match a given name. Each test goes through the element's
 * matches method with the caller's Regex, so patterns are compiled on first use and cached inside
 * the elements. equals compares membership in both directions. add(String) and remove(String) work
 * on the expression text.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.util.Regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ExpressionList extends ArrayList
{
    /**
     * Set-style equality: each element must have an exact counterpart, with the same text and
     * regex flag, in the other list and the other way round. Order and repeat counts therefore do
     * not matter, so [a, a, b] equals [b, a].
     */
    public boolean equals(Object ob) {
        if (ob instanceof ExpressionList) {
            ExpressionList other = (ExpressionList)ob;
            
            Iterator i = iterator();
            while (i.hasNext()) {
                Expression expression = (Expression)i.next();
                if (! other.containsExact(expression))
                    return false;
            }
            
            i = other.iterator();
            while (i.hasNext()) {
                Expression expression = (Expression)i.next();
                if (! containsExact(expression))
                    return false;
            }
            
            return true;
        } else {
            return false;
        }
    }
  
    public void add(String expression) {
        super.add(new Expression(expression));
    }
    
    /**
     * Regex input is stripped first so it compares with stored values; the first element whose
     * stored text equals it is removed, whatever its regex flag, and null is returned when none
     * does.
     */
    public Object remove(String toRemove) {
        if (Regex.isRegex(toRemove)) {
            toRemove = Regex.strip(toRemove);
        }
    
        Iterator i = iterator();
        while (i.hasNext()) {
            Expression expression = (Expression)i.next();
                
            if (expression.getValue().equals(toRemove)) {
                i.remove();
                return expression;
            }
        }
    
        return null;
    }
    
    public boolean containsExact(Expression anExpression) {
        Iterator i = iterator();
        
        while (i.hasNext()) {
            Expression expression = (Expression)i.next();
            if (expression.equals(anExpression)) {
                return true;
            }
        }

        return false;        
    }
    
    public boolean containsMatch(String match, Regex regex) {
        Iterator i = iterator();
        
        while (i.hasNext()) {
            Expression expression = (Expression)i.next();
            if (expression.matches(match, regex))
                return true;
        }

        return false;        
    }
      
    public String getFirstMatch(String match, Regex regex) {
        return getNthMatch(match, 1, regex);
    }
    
    /**
     * n is 1-based and counts matching elements in list order; the stored text of the nth match is
     * returned. With elements x, y, z where only y and z match, n=2 returns z's text, while n=3,
     * n=0 or a negative n return null.
     */
    public String getNthMatch(String toMatch, int n, Regex regex)
    {
        String match = null;
        Iterator i = iterator();
        while (i.hasNext() && n > 0)
        {
            Expression expression = (Expression)i.next();
                
            if (expression.matches(toMatch, regex))
            {
                match = expression.getValue();
                n--;
             }
         }
            
        if (n == 0)
            return match;
        else
            return null;
    }
    
    /**
     * Returns the stored texts of all matching elements in list order, or an empty list when none
     * match.
     */
    public List getAllMatches(String toMatch, Regex regex) {
        List matches = new ArrayList();
    
        Iterator i = iterator();
        while (i.hasNext()) {
            Expression expression = (Expression)i.next();
                
            if (expression.matches(toMatch, regex))
                matches.add(expression.getValue());
            }
            
        return matches;
    }
  
    public String toString() {
        return _toString("", ", ");
    }
    
    /**
     * The delimiter goes between elements and once more after the last. With pad "" and delim ",
     * ", plain a and b give "a , b , ", because Expression.toString adds a trailing space.
     */
    public String _toString(String pad, String delim) {
        StringBuffer buf = new StringBuffer();
        Iterator i = iterator();
        while (i.hasNext()) {
            Expression expression = (Expression)i.next();

            if (buf.length() > 0) {
                buf.append(delim);
            }

            buf.append(pad);
            buf.append(expression.toString());
        }

        if (buf.length() > 0) {
            buf.append(delim);
        }

        return buf.toString();
    }
  
    public ExpressionList() {
        super();
    }
  
    public ExpressionList(String expList, String delim) {
        super();
  
        // StringTokenizer skips empty runs between delimiters, and each token is trimmed. Passing
        // an Expression calls ArrayList.add(Object) rather than the add(String) overload.
        StringTokenizer st = new StringTokenizer(expList, delim);
        while (st.hasMoreTokens()) {
          add(new Expression(st.nextToken().trim()));
        }
    }
    
    public ExpressionList(String expList) {
        this(expList, ",");
    }
  
    /**
     * Shallow copy: both lists hold the same Expression objects, so cached patterns and failure
     * state are shared.
     */
    public ExpressionList(ExpressionList otherList) {
        super(otherList);
    }
}
