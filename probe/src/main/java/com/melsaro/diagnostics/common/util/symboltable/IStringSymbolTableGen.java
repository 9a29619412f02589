package com.melsaro.diagnostics.common.util.symboltable;

/**
 * A string symbol table that hands out tokens: the first string gets token 0, each new one the
 * next number, and a string keeps its token.
 */
public interface IStringSymbolTableGen extends IStringSymbolTable {

    /** The token of <code>value</code>, made if it has none yet. */
    int getToken(String value);

    /** The token of <code>value</code>, or null if it has none. */
    Integer lookupToken(String value);

    /** The largest token handed out, -1 when none. */
    int getLargestToken();

    /** The id of this table, different for every table of the JVM. */
    int getID();
}
