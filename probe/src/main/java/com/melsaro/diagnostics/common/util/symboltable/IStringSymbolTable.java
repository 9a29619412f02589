package com.melsaro.diagnostics.common.util.symboltable;

/**
 * The read side of a string symbol table: the string of a token.
 */
public interface IStringSymbolTable {

    /** The string of <code>token</code>, or null if there is none. */
    String getString(int token);
}
