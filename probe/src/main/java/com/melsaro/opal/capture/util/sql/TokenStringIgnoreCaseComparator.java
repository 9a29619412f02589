/*
 * Orders a mix of lexer tokens and plain strings case-insensitively, so tokens and strings can
 * share one sorted structure or be searched against each other. compare picks one of three helpers
 * by the runtime types of both arguments. A String compared against a token reuses the
 * token-versus-string helper with the arguments swapped and the sign negated.
 */
package com.melsaro.opal.capture.util.sql;

import java.util.Comparator;

import com.melsaro.opal.capture.util.sql.FasterSqlLexer.TokenDetails;

/**
 * Compares TokenDetails<->String elements.
 *
 * @see FasterSqlLexer.TokenDetails
 */
class TokenStringIgnoreCaseComparator implements Comparator {

    /**
     * Compares the token's slice of its source text without building a substring; only the token's
     * characters are upper-cased, and s is compared as given, e.g. token "select" against "SELECT"
     * gives 0.
     */
    private int _compare(TokenDetails t, String s) {
	int tokenLength = t.tokenEnd - t.tokenBegin;
	int stringLength = s.length();

	int minLen = Math.min(tokenLength, stringLength);
	int tokenBeginIndex = t.tokenBegin;

	for (int i = 0; i < minLen; i++) {
	    int diff = (Character.toUpperCase(t.string.charAt(tokenBeginIndex + i))
	    		- s.charAt(i));
	    if (diff != 0) {
		return diff;
	    }
	}
	// With an equal common prefix the shorter side sorts first, e.g. token "SEL" against "SELECT"
	// gives 3 - 6 = -3.
	return tokenLength - stringLength;
    }

    private int _compare(String s1, String s2) {
	return s1.compareToIgnoreCase(s2);
    }
	
    private int _compare(TokenDetails t1, TokenDetails t2) {
	return t1.asString().compareToIgnoreCase(t2.asString());
    }
	
    public int compare(Object o1, Object o2) {
	if (o1 instanceof TokenDetails) {
	    TokenDetails t1 = (TokenDetails)o1;
	    if (o2 instanceof String) {
		String s2 = (String)o2;
		return _compare(t1, s2);
	    }
	    // Any o2 that is not a String is cast to TokenDetails, so other types raise
	    // ClassCastException.
	    TokenDetails t2 = (TokenDetails)o2;
	    return _compare(t1, t2);
	}
	String s1 = (String)o1;
	if (o2 instanceof String) {
	    String s2 = (String)o2;
	    return _compare(s1, s2);
	}
	TokenDetails t2 = (TokenDetails)o2;
	// Negating keeps the order antisymmetric: compare(s, t) is the opposite sign of compare(t, s).
	return -_compare(t2, s1);
    }
}
