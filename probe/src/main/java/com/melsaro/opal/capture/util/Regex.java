/*
 * Lets callers mix literal strings and regular expressions by marking a regex with a leading '!'.
 * makeRegex turns a literal into such a marked pattern with its metacharacters escaped.
 * createPattern strips the mark and compiles with the ORO Perl5 compiler, and match tests a string
 * against the result. A failed compile yields null, which match treats as no match; each instance
 * keeps one compiler and one matcher for all its calls.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.oroinc.text.regex.MalformedPatternException;
import com.oroinc.text.regex.Pattern;
import com.oroinc.text.regex.Perl5Compiler;
import com.oroinc.text.regex.Perl5Matcher;

public class Regex 
    implements ILoggerDefines
{
    public static final String CONTROL_CHARACTERS = "^.$|(){}*+?\\[]";

    public static boolean isRegex(String str) {
        return str != null && str.length() > 0 && str.charAt(0) == '!';
    }

    /**
     * Drops the first character without checking it, so callers pass only strings that isRegex
     * accepted; an empty string throws.
     */
    public static String strip(String str) {
        return str.substring(1);
    }

    /**
     * Returns a regular expression from the string passed in.
     *  All non regex characters are escaped, so /path/thing/index.jsp will
     *  match /path/thing/index.jsp.  If the string is already a valid regular expression,
     *  nothing is done to it.
     */
    public static String makeRegex(String str){
      //if the passed in string is already a regex just return it
      if(isRegex(str)) return str;
      // For example "/a/index.jsp" becomes "!/a/index\.jsp": only characters listed in
      // CONTROL_CHARACTERS get a backslash.
      StringBuffer newStr = new StringBuffer("!");
      for(int i = 0; i < str.length(); i++){
        char n = str.charAt(i);
        if(CONTROL_CHARACTERS.indexOf(n) >= 0){
          //escape this character
          newStr.append('\\');
        }
        newStr.append(n);
      }
      return newStr.toString();
    }

    private Perl5Compiler compiler = new Perl5Compiler();
    private Perl5Matcher matcher = new Perl5Matcher();

    public Pattern createPattern(String pattern) {
        try {
            if (isRegex(pattern)) {
                pattern = strip(pattern);
            }
            // A string without the '!' mark is compiled as is, so its metacharacters still act as
            // regex syntax.
            return compiler.compile(pattern);
        }
        catch (MalformedPatternException e) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING,
                    "The string: " + pattern + " is not well formatted", e);
            return null;
        }
        catch (Exception e) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING,
                    "regcomp failure (" + pattern + ")", e);
            return null;
        }
    }

    public boolean match(String str, Pattern pattern) 
    { 
        // A pattern that failed to compile comes back as null and never matches.
        if (pattern == null) {
            return false;
        }
        return matcher.matches(str, pattern); 
    }

    public static void main(String [] argv)
    {
        if(argv.length != 2)
        {
            System.err.println("Usage: Regex [pattern] [string]");
            System.exit(1);
        }

        System.out.println("Comparing string '" + argv[1] + 
                           "' to pattern [" + argv[0] + "]");

        Regex r = new Regex();
        
        Pattern p = r.createPattern(argv[0]);

        if(r.match(argv[1], p))
            System.out.println("  they match!");
        else
            System.out.println("  no match!");
    }
}
