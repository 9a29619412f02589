/*
 * Wraps one name pattern that is matched either as a regular expression or as an exact string,
 * depending on whether Regex.isRegex accepts the text. The regex form is stored after Regex.strip.
 * The pattern is compiled through the caller's Regex on the first getPattern or matches call and
 * then cached. A compile failure marks the expression invalid, so later matches return false,
 * while a runtime error during matching falls back to exact string comparison.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.util.Regex;
import com.oroinc.text.regex.Pattern;

public class Expression
{
    private String expression;
    /**
     * Built on demand by getPattern and reused after that; it stays null for plain expressions.
     */
    private Pattern expPattern = null;
    private boolean isRegex;
    private boolean isValid;
    
    public String toString() {
        return expression + " " + (isRegex ? "(regexp)" : "");
    }
    
    public String getValue() {
        return expression;
    }
    
    public boolean equals(Object ob) {
        if (ob instanceof Expression) {
            Expression other = (Expression)ob;
            
            if (other.isRegex != isRegex)
                return false;
            
            if (! other.expression.equals(expression))
                return false;
            
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isRegex() {
        return isRegex;
    }
    
    public Pattern getPattern(Regex regex) {
        if (isRegex && expPattern == null) {
            expPattern = regex.createPattern(expression);
            
            if (expPattern == null) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO,
                		"Failed to generate pattern from '" + expression + "' " +
                		"ignoring this expression.");
                // Clearing isRegex as well stops later getPattern calls from trying to compile
                // again.
                isRegex = false;
                isValid = false;
            }
        }
        
        return expPattern;
    }
    
    public boolean matches(String toMatch, Regex regex) {
        if (! isValid)
            return false;
        
        if (isRegex && getPattern(regex) != null) {
            try {
                return regex.match(toMatch, expPattern);
            } catch (RuntimeException e) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, e.getClass().getName() +
                		" matching pattern '" + expression + "' to '" + toMatch + "'", e);
                
                //if we hit a runtime error assume the pattern was bogus
                isRegex = false;
                // isValid stays true, so later calls compare the stripped text by string equality.
                expPattern = null;

                return false;
            }
        } else {
            return toMatch.equals(expression);
        }
    }
    
    public Expression(String expression) {
        if (expression == null)
            throw new NullPointerException("Invalid null expression");
        
        if (Regex.isRegex(expression)) {
            this.expression = Regex.strip(expression);
            this.isRegex = true;
        } else {
            this.expression = expression;
            this.isRegex = false;
        }
        
        isValid = true;
    }

    /**
     * The copy starts with no cached pattern and is marked valid again, so it compiles on first
     * use even if the source had failed.
     */
    public Expression(Expression other) {
        this.expression = other.expression;
        this.isRegex = other.isRegex;
        this.expPattern = null;
        this.isValid = true;
    }
}
