package com.melsaro.diagnostics.common.util.symboltable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe {@link IStringSymbolTableGen}.
 */
public class SafeStringSymbolTableGen implements IStringSymbolTableGen {

    private static int nextId;

    private final Map tokens;
    private final List strings;
    private final int id;

    public SafeStringSymbolTableGen() {
        this(16);
    }

    public SafeStringSymbolTableGen(int capacity) {
        tokens = new HashMap(capacity);
        strings = new ArrayList(capacity);
        synchronized (SafeStringSymbolTableGen.class) {
            id = nextId++;
        }
    }

    public synchronized int getToken(String value) {
        if (value == null)
            throw new NullPointerException("null symbol");
        Integer token = (Integer) tokens.get(value);
        if (token == null) {
            token = new Integer(strings.size());
            strings.add(value);
            tokens.put(value, token);
        }
        return token.intValue();
    }

    public synchronized Integer lookupToken(String value) {
        return (Integer) tokens.get(value);
    }

    public synchronized String getString(int token) {
        return token >= 0 && token < strings.size() ? (String) strings.get(token) : null;
    }

    public synchronized int getLargestToken() {
        return strings.size() - 1;
    }

    public int getID() {
        return id;
    }
}
